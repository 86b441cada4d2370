/*
 * Stand-in for the sign-in service's client library: the outcome of a token check with the
 * checked token.
 */
package org.jalrenor.access.common.token;

import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;

public class TokenVerifyResult extends TokenVerifyResponse {
    /**
     * Set only when successful.
     */
    @Getter
    private final JwtAccessToken accessToken;
    private final String detail;

    private TokenVerifyResult(boolean successful, String reason, String detail, JwtAccessToken accessToken) {
        super(successful, reason);
        this.detail = detail;
        this.accessToken = accessToken;
    }

    public static TokenVerifyResult success(JwtAccessToken accessToken) {
        return new TokenVerifyResult(true, null, null, accessToken);
    }

    /**
     * @param reason short reason, e.g. "Token expired"
     * @param detail what was found, or null
     */
    public static TokenVerifyResult failure(String reason, String detail) {
        return new TokenVerifyResult(false, reason, detail, null);
    }

    /**
     * The reason followed by its detail, e.g. "Token expired: at 2025-01-01T00:00:00Z".
     */
    public String getReasonFullMessage() {
        return detail == null ? getReason() : getReason() + ": " + detail;
    }
}
