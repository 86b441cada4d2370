package com.jalrenor.topology.environment;

import java.time.Duration;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Settings of the metrics endpoints and the periodic metrics log, under topology.metrics.
 */
@Value
@Builder
public class MetricsConfiguration {
    boolean enabled;
    @Accessors(fluent = true)
    boolean logPeriodically;
    Duration interval;
    List<String> exclusions;
    String homeDir;
    Duration numberOfServicesCacheTimeoutDuration;
}
