package com.jalrenor.topology.environment;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

/**
 * Schedule of the readiness health check, under topology.healthCheck.
 */
@Value
@Builder
public class HealthCheckConfiguration {
    Duration healthcheckInitialDelay;
    Duration healthcheckInterval;
    Duration healthCheckTenantCacheExpiration;
}
