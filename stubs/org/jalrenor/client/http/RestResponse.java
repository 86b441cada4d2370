/*
 * Stand-in for the HTTP client library of the sign-in service's client: the answer to a call.
 */
package org.jalrenor.client.http;

import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class RestResponse {
    private final int statusCode;
    /**
     * The body as received; empty when there is none.
     */
    private final byte[] body;

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
