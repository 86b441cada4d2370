/*
 * Stand-in for the sign-in service's client library: checks tokens. There is no sign-in server,
 * so a token is checked locally: an HS256 JSON Web Token signed with the join key, not expired,
 * and meant for the expected audience.
 */
package org.jalrenor.access.client;

import java.time.Instant;
import java.util.function.Predicate;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessTokenImpl;

public class TokenClient {
    private static final String ALGORITHM = "HS256";
    private static final String ANY_SERVICE_AUDIENCE = "*@*";
    private static final String ACCESS_AUDIENCE_PREFIX = "jfac@";

    private final ServiceId serviceId;
    /**
     * Null until the client has joined; then every check fails.
     */
    private final String joinKey;

    TokenClient(ServiceId serviceId, String joinKey) {
        this.serviceId = serviceId;
        this.joinKey = joinKey;
    }

    /**
     * Accepts a token whose audience names this client's service id or is "*@*".
     */
    public TokenVerifyResult verify(String tokenValue) {
        String ownAudience = serviceId == null ? null : serviceId.getFormattedName();
        return check(tokenValue, audience -> audience.equals(ownAudience) || audience.equals(ANY_SERVICE_AUDIENCE),
                ownAudience + " or " + ANY_SERVICE_AUDIENCE);
    }

    /**
     * Accepts a token whose audience is the sign-in service's ("jfac@...").
     */
    public TokenVerifyResult verifyWithAccessAudience(String tokenValue) {
        return check(tokenValue, audience -> audience.startsWith(ACCESS_AUDIENCE_PREFIX), ACCESS_AUDIENCE_PREFIX + "*");
    }

    /**
     * The bypass client checks like any other: its service id is the bypass one and its join key
     * the one of system.yaml.
     */
    public TokenVerifyResult verifyTokenServerBypass(String tokenValue) {
        return verify(tokenValue);
    }

    /**
     * The stand-in keeps no users, so it issues no tokens.
     */
    public TokenResponse create(TokenRequest tokenRequest) {
        throw new AccessClientException("Creating tokens is not supported by the stand-in");
    }

    /**
     * Checks in order: joined, JSON Web Token, algorithm, signature, expiry, audience; the first
     * failure is the result. An audience failure's reason holds the word "audience".
     */
    private TokenVerifyResult check(String tokenValue, Predicate<String> audienceAccepted, String expectedAudience) {
        if (joinKey == null) {
            return TokenVerifyResult.failure("Access client has not joined", null);
        }
        JwtAccessTokenImpl token;
        try {
            token = JwtAccessTokenImpl.parseTokenValue(tokenValue);
        } catch (IllegalArgumentException e) {
            return TokenVerifyResult.failure("Token is not a JSON Web Token", e.getMessage());
        }
        if (!ALGORITHM.equals(token.getAlgorithm())) {
            return TokenVerifyResult.failure("Unsupported token algorithm", token.getAlgorithm());
        }
        if (!token.verifyHmac(joinKey)) {
            return TokenVerifyResult.failure("Invalid token signature", null);
        }
        // "exp" is in epoch seconds; the token is expired from that second on
        if (token.getExpiresAt() != null && Instant.now().getEpochSecond() >= token.getExpiresAt()) {
            return TokenVerifyResult.failure("Token expired", "at " + Instant.ofEpochSecond(token.getExpiresAt()));
        }
        if (token.getAudience().stream().noneMatch(audienceAccepted)) {
            return TokenVerifyResult.failure("Token audience is not acceptable",
                    "expected " + expectedAudience + ", got " + token.getAudience());
        }
        return TokenVerifyResult.success(token);
    }
}
