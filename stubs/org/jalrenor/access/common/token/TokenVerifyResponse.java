/*
 * Stand-in for the sign-in service's client library: the outcome of a token check.
 */
package org.jalrenor.access.common.token;

import lombok.Getter;

@Getter
public class TokenVerifyResponse {
    private final boolean successful;
    /**
     * Null when successful.
     */
    private final String reason;

    protected TokenVerifyResponse(boolean successful, String reason) {
        this.successful = successful;
        this.reason = reason;
    }
}
