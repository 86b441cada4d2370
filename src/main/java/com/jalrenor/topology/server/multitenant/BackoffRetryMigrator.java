/*
 * Retries one tenant's database migration on an exponential backoff schedule until a run reports
 * success. The constructor sets the first threshold to the next backoff interval plus the current
 * clock time. Each retry() call runs the migration only when the stored status is not SUCCESSFUL
 * and the clock has reached that threshold; it then stores the new status, advances the threshold
 * and publishes the migration's finished event. Callers are expected to call retry() repeatedly,
 * and calls made too early only log. Both public methods synchronize on the instance, so status
 * and threshold are read and changed together.
 */
package com.jalrenor.topology.server.multitenant;

import com.jalrenor.topology.environment.DatabaseMigrationRetryConfiguration;

import java.time.Clock;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.util.migration.MigrationFinishedEvent;
import org.jalrenor.storage.util.migration.MigrationStatus;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

@Slf4j
class BackoffRetryMigrator {
    private final BackOffExecution backOffExecution;
    private final Clock clock;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final MigrationExecutor migrationExecutor;
    private final String tenantId;
    private MigrationStatus migrationStatus;
    private long nextExecutionThreshold;

    static BackoffRetryMigrator createBackoffRetryMigrator(String tenantId,
            ApplicationEventPublisher applicationEventPublisher,
            MigrationStatus migrationStatus,
            Clock clock,
            MigrationExecutor migrationExecutor,
            DatabaseMigrationRetryConfiguration retryConfiguration) {
        // Intervals start at the initial delay and grow by the backoff factor after each use,
        // capped by the maximum. For example, 1000 ms, factor 2 and a 5000 ms cap give 1000, 2000,
        // 4000, 5000, 5000 and so on.
        ExponentialBackOff exponentialBackOff = new ExponentialBackOff(retryConfiguration
                .getDatabaseRetryIntervalInitialDelay().toMillis(),
                retryConfiguration.getDatabaseRetryIntervalBackoff());
        exponentialBackOff.setMaxInterval(retryConfiguration.getDatabaseMaxRetryIntervalDuration().toMillis());
        return new BackoffRetryMigrator(tenantId,
                applicationEventPublisher,
                migrationStatus,
                clock,
                migrationExecutor,
                exponentialBackOff.start());
    }

    BackoffRetryMigrator(String tenantId,
            ApplicationEventPublisher applicationEventPublisher,
            MigrationStatus migrationStatus,
            Clock clock,
            MigrationExecutor migrationExecutor,
            BackOffExecution backOffExecution) {
        this.tenantId = tenantId;
        this.migrationStatus = migrationStatus;
        this.clock = clock;
        this.migrationExecutor = migrationExecutor;
        this.applicationEventPublisher = applicationEventPublisher;
        this.backOffExecution = backOffExecution;
        // Sets the first threshold, so no retry can run before one full interval has passed since
        // construction.
        calculateNextExecution();
    }

    synchronized boolean isMigrationSuccessful() {
        return migrationStatus == MigrationStatus.SUCCESSFUL;
    }

    synchronized void retry() {
        // Once a run has reported SUCCESSFUL, no later call migrates again.
        if (!isMigrationSuccessful() && clock.millis() >= nextExecutionThreshold) {
            log.info("Retrying database migration for tenant {}", tenantId);
            MigrationFinishedEvent event = migrationExecutor.migrate(tenantId);
            migrationStatus = event.status();
            // The threshold advances after every run, whether it failed or succeeded.
            calculateNextExecution();
            // Published after the status is stored, so listeners see the new outcome through
            // isMigrationSuccessful.
            applicationEventPublisher.publishEvent(event);
        } else {
            log.debug("Database migration for tenant {} will not be retried before: {}", tenantId,
                    Instant.ofEpochMilli(nextExecutionThreshold));
        }
    }

    private void calculateNextExecution() {
        // nextBackOff advances the execution's own state, so each call yields the next, longer
        // interval. That relative delay is added to the current time.
        this.nextExecutionThreshold = backOffExecution.nextBackOff() + clock.millis();
    }

    @FunctionalInterface
    interface MigrationExecutor {
        MigrationFinishedEvent migrate(String tenantId);
    }

}
