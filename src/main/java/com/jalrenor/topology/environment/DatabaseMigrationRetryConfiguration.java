package com.jalrenor.topology.environment;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

/**
 * Back-off of a tenant's failed database migration, under topology.database.migrationRetry.
 */
@Value
@Builder
public class DatabaseMigrationRetryConfiguration {
    Duration databaseRetryIntervalInitialDelay;
    double databaseRetryIntervalBackoff;
    Duration databaseMaxRetryIntervalDuration;
}
