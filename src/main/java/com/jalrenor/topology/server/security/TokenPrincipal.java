/*
 * Principal that wraps a verified JWT access token together with a flag marking server-bypass
 * tokens; every accessor reads straight from the token, and Lombok equality compares both fields.
 */
package com.jalrenor.topology.server.security;

import java.security.Principal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.token.JwtAccessToken;

@RequiredArgsConstructor
@EqualsAndHashCode
public class TokenPrincipal implements Principal {
    private final JwtAccessToken accessToken;
    private final boolean serverBypassToken;

    /**
     * Builds an ordinary, non-bypass principal.
     */
    public TokenPrincipal(JwtAccessToken accessToken) {
        this(accessToken, false);
    }

    /**
     * Returns the username SubjectFQN extracts from the subject when it yields one; otherwise
     * returns the raw subject unchanged.
     */
    @Override
    public String getName() {
        String subject = accessToken.getSubject();
        return SubjectFQN.tryExtractUsername(subject)
                .orElse(subject);
    }

    public List<String> getScopes() {
        return accessToken.getScope();
    }

    public String getId() {
        return accessToken.getTokenId();
    }

    public String getSubject() {
        return accessToken.getSubject();
    }

    public boolean isServerBypassToken() {
        return serverBypassToken;
    }
}
