/*
 * Stand-in for the sign-in service's client library: parses a JSON Web Token (header and claims)
 * and checks its HMAC signature.
 */
package org.jalrenor.access.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equal when the token values are equal.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class JwtAccessTokenImpl implements JwtAccessToken {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String HMAC_SHA256 = "HmacSHA256";

    @EqualsAndHashCode.Include
    private final String tokenValue;
    /**
     * The "alg" of the header, e.g. "HS256".
     */
    private final String algorithm;
    private final String subject;
    private final List<String> scope;
    private final List<String> audience;
    private final String tokenId;
    private final String issuer;
    /**
     * The "exp" claim in epoch seconds; null when the token does not expire.
     */
    private final Long expiresAt;

    private JwtAccessTokenImpl(String tokenValue, JsonNode header, JsonNode claims) {
        this.tokenValue = tokenValue;
        this.algorithm = text(header, "alg");
        this.subject = text(claims, "sub");
        // "scp" is a space-separated string or an array of scopes
        this.scope = strings(claims.get("scp")).stream()
                .flatMap(value -> Arrays.stream(value.split(" ")))
                .filter(value -> !value.isEmpty())
                .toList();
        this.audience = strings(claims.get("aud"));
        this.tokenId = text(claims, "jti");
        this.issuer = text(claims, "iss");
        JsonNode exp = claims.get("exp");
        this.expiresAt = exp == null || exp.isNull() ? null : exp.asLong();
    }

    /**
     * @throws IllegalArgumentException when the value is not three dot-separated base64url parts
     *                                  whose first two are JSON objects
     */
    public static JwtAccessTokenImpl parseTokenValue(String tokenValue) {
        String[] parts = tokenValue == null ? new String[0] : tokenValue.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a JSON Web Token: expected three dot-separated parts");
        }
        return new JwtAccessTokenImpl(tokenValue, readObject(parts[0]), readObject(parts[1]));
    }

    /**
     * The stand-in's tokens are signed with a shared key (HMAC), which no certificate verifies.
     */
    @Override
    public boolean verify(Certificate certificate) {
        return false;
    }

    /**
     * Whether the signature is the HMAC-SHA256 of "header.claims" with the key's UTF-8 bytes. The
     * algorithm of the header is not looked at here.
     */
    public boolean verifyHmac(String key) {
        int lastDot = tokenValue.lastIndexOf('.');
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            byte[] expected = mac.doFinal(tokenValue.substring(0, lastDot).getBytes(StandardCharsets.US_ASCII));
            byte[] actual = Base64.getUrlDecoder().decode(tokenValue.substring(lastDot + 1));
            // constant-time comparison
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            // the signature part is not base64url
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 is not available", e);
        }
    }

    private static JsonNode readObject(String part) {
        try {
            JsonNode node = MAPPER.readTree(Base64.getUrlDecoder().decode(part));
            if (node == null || !node.isObject()) {
                throw new IllegalArgumentException("Not a JSON Web Token: a part is not a JSON object");
            }
            return node;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a JSON Web Token: " + e.getMessage(), e);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * A string gives one value, an array its elements, anything else none.
     */
    private static List<String> strings(JsonNode node) {
        List<String> values = new ArrayList<>();
        if (node != null && node.isArray()) {
            node.forEach(element -> values.add(element.asText()));
        } else if (node != null && node.isTextual()) {
            values.add(node.asText());
        }
        return values;
    }
}
