/*
 * Turns a raw bearer token into a TokenPrincipal by having the access client verify it, and throws
 * UnauthorizedException when verification fails. authenticate first tries to parse the token
 * locally as a JWT. If parsing fails, it treats the value as a reference token: it verifies with
 * the Topology service ID and falls back to the Access service ID only when the failure reason
 * mentions the audience. For a parsed JWT, the audience claim decides which single remote
 * verification is made. authenticateServerBypassToken uses the optional bypass client instead and
 * flags the principal as bypass; every successful path ends in extractTokenPrincipal.
 */
package com.jalrenor.topology.server.security;

import com.jalrenor.topology.server.accessclient.AccessClientFacade;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TokenAuthenticationService {

    public static final String REQUEST_PROP_USERNAME = "AuthenticationService::username";

    /**
     * Prefix for the message of every UnauthorizedException thrown in this class, followed by the
     * verifier's reason.
     */
    private static final String INVALID_TOKEN_MESSAGE = "Invalid token: ";

    private final AccessClientProvider accessClientProvider;

    @Nonnull
    public TokenPrincipal authenticate(@Nonnull String rawToken) {
        log.debug("Verifying token...");

        // A null result means the value is not a parseable JWT, so its audience is unknown and up
        // to two remote verifications may be needed.
        JwtAccessToken jwt = parseAsJWT(rawToken);
        if (jwt == null) {
            log.debug("Token is not a JWT (likely a Reference token), there may be two calls to Access server");
            return verifyReferenceToken(rawToken);
        }

        log.debug("Token is a JSON Web Token, verifying it according to its audience...");

        // The Topology check runs first, so a token listing both a "jftpl@" or "*@" audience and
        // an Access audience is verified with the Topology service ID only.
        if (isVerifyWithTopologyAudience(jwt)) {
            log.debug("Token is JWT with Topology or wildcard audience");
            TokenVerifyResult result = verifyTokenWithTopologyServiceID(rawToken);
            if (!result.isSuccessful()) {
                throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + result.getReasonFullMessage());
            }
            // The principal is built from the locally parsed jwt, not from the verify result,
            // since the raw value is already known to be a JWT.
            return extractTokenPrincipal(jwt, false);
        } else if (isVerifyWithAccessAudience(jwt)) {
            log.debug("Token is JWT with Access audience");
            TokenVerifyResponse response = verifyTokenWithAccessServiceId(accessClientProvider.getAccessClient(), rawToken);
            if (!response.isSuccessful()) {
                throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + response.getReason());
            }
            return extractTokenPrincipal(jwt, false);
        } else {
            // No audience prefix matched, which includes an empty audience list; the token is
            // rejected without any remote call.
            log.debug("JSON Web Token audience is not valid: {}", jwt.getAudience());
            throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + "audience is not acceptable");
        }
    }

    /**
     * True when any non-null audience entry starts with "jfac@" or "jf-access@"; null entries are
     * skipped instead of throwing.
     */
    private static boolean isVerifyWithAccessAudience(JwtAccessToken jwt) {
        return jwt.getAudience().stream().anyMatch(s -> s != null &&
                (s.startsWith("jfac@")
                        || s.startsWith("jf-access@")
        ));
    }

    /**
     * True when any non-null audience entry starts with "jftpl@" or is the wildcard form "*@".
     */
    private static boolean isVerifyWithTopologyAudience(JwtAccessToken jwt) {
        return jwt.getAudience().stream().anyMatch(s -> s != null && (s.startsWith("jftpl@") || s.startsWith("*@")));
    }

    @Nonnull
    private TokenPrincipal verifyReferenceToken(@Nonnull String rawToken) {
        log.debug("Verifying non JSON Web Token: step 1");

        TokenVerifyResult result = verifyTokenWithTopologyServiceID(rawToken);
        if (!result.isSuccessful()) {
            log.debug("Token verification step 1 failed because: {}", result.getReasonFullMessage());

            // Only a failure whose reason text contains "audience" earns the second attempt; any
            // other failure is rejected at once with step 1's full message.
            if (result.getReason().contains("audience")) {
                log.debug("Verifying non JSON Web Token: step 2");
                TokenVerifyResult response = verifyTokenWithAccessServiceId(accessClientProvider.getAccessClient(), rawToken);
                if (!response.isSuccessful()) {
                    log.debug("Token verification step 2 failed because: {}", response.getReason());
                    throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + response.getReason());
                }
                // The principal comes from the step that verified the token.
                result = response;
            } else {
                throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + result.getReasonFullMessage());
            }
        }

        // Reference tokens have no local parse, so the principal comes from the token carried by
        // whichever step succeeded; a null token there becomes an IllegalStateException.
        JwtAccessToken jwtAccessToken = result.getAccessToken();
        return extractTokenPrincipal(jwtAccessToken, false);
    }

    /**
     * Returns null instead of throwing when parseTokenValue rejects the value with
     * IllegalArgumentException; any other exception propagates to the caller.
     */
    @Nullable
    private JwtAccessToken parseAsJWT(String rawToken) {
        try {
            return JwtAccessTokenImpl.parseTokenValue(rawToken);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * There is no fallback to normal authentication: without a bypass client the token is rejected
     * with a 401.
     */
    @Nonnull
    public TokenPrincipal authenticateServerBypassToken(@Nonnull String rawToken) {
        log.debug("Trying to authenticate Server Bypass bearer token");
        Optional<AccessClient> optionalBypassClient = accessClientProvider.getServerBypassClient();
        if (optionalBypassClient.isPresent()) {
            AccessClient accessClient = optionalBypassClient.get();
            // A null verify result counts as a server-side fault (IllegalStateException), unlike
            // an unsuccessful result, which becomes a 401.
            TokenVerifyResult tokenVerifyResult =
                    Optional.ofNullable(accessClient.token().verifyTokenServerBypass(rawToken)).orElseThrow(
                            () -> new IllegalStateException(
                                    "Null verify result returned by Access"
                            ));
            if (!tokenVerifyResult.isSuccessful()) {
                throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + tokenVerifyResult.getReasonFullMessage());
            }
            return extractTokenPrincipal(tokenVerifyResult.getAccessToken(), true);
        } else {
            log.debug("Unable to authenticate server bypass token: Server Bypass client not available");
            throw new UnauthorizedException(INVALID_TOKEN_MESSAGE + "Server Bypass client not available");
        }
    }

    /**
     * Fails with IllegalStateException when the verifier supplied no token, and carries the
     * serverBypass flag into the principal.
     */
    private TokenPrincipal extractTokenPrincipal(JwtAccessToken accessToken, boolean serverBypass) {
        TokenPrincipal tokenPrincipal = Optional.ofNullable(accessToken)
                .map(t -> new TokenPrincipal(t, serverBypass))
                .orElseThrow(() -> new IllegalStateException("Null access token provided by the Access client."));

        log.debug("Token authenticated successfully: id={}, subject={}",
                tokenPrincipal.getId(), tokenPrincipal.getSubject());
        return tokenPrincipal;
    }

    /**
     * Uses the access client's default verifyToken; a null result is treated as a server fault
     * instead of an authentication failure.
     */
    private TokenVerifyResult verifyTokenWithTopologyServiceID(@Nonnull String rawToken) {
        log.debug("Verifying token: expecting Topology or wildcard audience");
        final TokenVerifyResult result = accessClientProvider.getAccessClient().verifyToken(rawToken);
        if (result == null) {
            throw new IllegalStateException("Null verify result returned by Access.");
        }
        return result;
    }

    /**
     * Both callers pass accessClientProvider.getAccessClient(); a null result throws
     * IllegalStateException, as in the Topology variant.
     */
    private TokenVerifyResult verifyTokenWithAccessServiceId(AccessClientFacade accessClient, String rawToken) {
        log.debug("Verifying token: expecting Access audience");
        final TokenVerifyResult response = accessClient.verifyTokenUsingAccessServiceId(rawToken);
        if (response == null) {
            throw new IllegalStateException("Null verify result returned by Access.");
        }
        return response;
    }
}
