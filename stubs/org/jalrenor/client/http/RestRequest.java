/*
 * Stand-in for the HTTP client library of the sign-in service's client: a call to make, with
 * the path relative to the service's URL.
 */
package org.jalrenor.client.http;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class RestRequest {
    private final String method;
    /**
     * Starts with "/", e.g. "/api/v1/registry/versions/n1".
     */
    private final String path;

    public static Builder get(String path) {
        return new Builder("GET", path);
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Builder {
        private final String method;
        private final String path;

        public RestRequest build() {
            return new RestRequest(method, path);
        }
    }
}
