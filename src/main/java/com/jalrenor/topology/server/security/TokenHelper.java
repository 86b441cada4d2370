/*
 * Pulls the token out of an Authorization header value by stripping a case-insensitive "Bearer "
 * prefix.
 */
package com.jalrenor.topology.server.security;

import java.util.Optional;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class TokenHelper {
    private static final String BEARER = "bearer ";

    /**
     * For example "BEARER abc" yields "abc"; a null header or "Basic x" throws
     * UnauthorizedException.
     */
    static String extractBearerToken(String authHeaderValue) {
        return Optional.ofNullable(authHeaderValue).filter(header -> header.toLowerCase().startsWith(BEARER))
                .map(header -> header.substring(BEARER.length())).orElseThrow(() -> new UnauthorizedException("Bearer authentication required"));
    }
}
