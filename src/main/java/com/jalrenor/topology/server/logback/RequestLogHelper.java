/*
 * Decides whether a finished request entry is written. HTTP and gRPC each get their own path,
 * status-code and duration rules, built once from configuration. An entry is suppressed only when
 * filtering is enabled, its URI contains a filter path, its status is in the ignore set, and its
 * duration does not exceed the threshold.
 */
package com.jalrenor.topology.server.logback;

import com.jalrenor.topology.environment.RequestLogConfiguration;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;

@Slf4j
public class RequestLogHelper {
    private final boolean logFilterEnabled;

    private final Config httpConfig;
    private final Config grpcConfig;

    public RequestLogHelper(RequestLogConfiguration requestLogConfiguration) {
        logFilterEnabled = requestLogConfiguration.isEnabled();
        this.httpConfig = new Config(requestLogConfiguration.getHttpPathFilter(), requestLogConfiguration.getHttpIgnoreStatusCodes(), requestLogConfiguration.getHttpIgnoreDurationThresholdMillis());
        this.grpcConfig = new Config(requestLogConfiguration.getGrpcPathFilter(), requestLogConfiguration.getGrpcIgnoreStatusCodes(), requestLogConfiguration.getGrpcIgnoreDurationThresholdMillis());
        log.info("HttpRequestConfig: {}", httpConfig);
        log.info("GrpcRequestConfig: {}", grpcConfig);
    }

    boolean shouldLogHttpEntry(HttpRequestLogEntry logEntry) {
        return shouldLogEntry(httpConfig, logEntry);
    }

    boolean shouldLogGrpcEntry(HttpRequestLogEntry logEntry) {
        return shouldLogEntry(grpcConfig, logEntry);
    }

    /**
     * Example with paths {"/health"}, codes {200} and threshold 100: "/api/health" with status 200
     * and duration 40 is suppressed. The same call with duration 150, or with status 500, is
     * logged. A null URI skips the path test and goes on to the status and duration checks.
     */
    private boolean shouldLogEntry(Config config, HttpRequestLogEntry logEntry) {
        if (!logFilterEnabled) {
            return true;
        }
        if (logEntry.getRequestUri() != null && config.filterPaths().stream().noneMatch(i -> logEntry.getRequestUri().contains(i))) {
            return true;
        }
        if (!config.filterStatusCodes().contains(logEntry.getStatus())) {
            return true;
        }
        return logEntry.getDuration() > config.filterDurationThreshold();
    }

    /**
     * The threshold uses the same unit as the entry's getDuration(). Each of the two instances
     * holds one protocol's configured values.
     */
    private record Config(Set<String> filterPaths, Set<Integer> filterStatusCodes, int filterDurationThreshold) {
    }
}
