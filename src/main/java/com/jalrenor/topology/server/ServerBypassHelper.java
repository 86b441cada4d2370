/*
 * Matches a request path exactly against two metrics paths, so "v1/metrics/" or "/v1/metrics" does
 * not count as a bypass path.
 */
package com.jalrenor.topology.server;

import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ServerBypassHelper {
    private static final Set<String> SERVER_BYPASS_TOKEN_ENDPOINTS = Set.of("v1/metrics", "v1/metrics/application");

    public static boolean isServerBypassEndpoint(String path) {
        return SERVER_BYPASS_TOKEN_ENDPOINTS.contains(path);
    }
}
