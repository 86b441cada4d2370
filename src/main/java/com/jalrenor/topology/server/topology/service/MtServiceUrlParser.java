/*
 * Splits an MT service URL into host, port and a TLS flag for a direct-connection entry. It
 * returns empty rather than throwing for any URL it cannot use.
 */
package com.jalrenor.topology.server.topology.service;

import java.net.URI;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Best-effort parser for a service-agnostic MT serviceUrl. Returns empty Optional when the URL is
 * malformed, missing a host, or an unsupported scheme: callers fall back to the reduced-mode entry.
 */
@Slf4j
@UtilityClass
final class MtServiceUrlParser {

    record Parsed(String host, int port, boolean secure) {}

    static Optional<Parsed> parse(String serviceUrl) {
        try {
            URI uri = new URI(serviceUrl);
            String scheme = uri.getScheme();
            boolean secure;
            int defaultPort;
            // The scheme match ignores case. A URL with no scheme gives null and takes the
            // unsupported branch.
            if ("https".equalsIgnoreCase(scheme)) {
                secure = true;
                defaultPort = 443;
            } else if ("http".equalsIgnoreCase(scheme)) {
                secure = false;
                defaultPort = 80;
            } else {
                log.warn("Unsupported scheme '{}' in MT service URL '{}', falling back to reduced entry", scheme, serviceUrl);
                return Optional.empty();
            }
            String host = uri.getHost();
            int port = uri.getPort() > 0 ? uri.getPort() : defaultPort;
            if (host == null || host.isEmpty()) {
                log.warn("Missing host in MT service URL '{}', falling back to reduced entry", serviceUrl);
                return Optional.empty();
            }
            return Optional.of(new Parsed(host, port, secure));
        } catch (Exception e) {
            log.warn("Failed to parse MT service URL '{}', falling back to reduced entry: {}", serviceUrl, e.getMessage());
            return Optional.empty();
        }
    }
}
