/*
 * Reports two counters read from the tenant-aware datasource on every collect call: successful and
 * failed database migrations. Unlike the connection and slow-query providers, it attaches no
 * tenant label. Each value is therefore a single series with no per-tenant breakdown.
 */
package com.jalrenor.topology.server.metrics.provider.multitenant;

import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

public class DatabaseMigrationStatusMetricsProvider implements MetricProvider {
    private final TenantStatusAwareDatasource tenantStatusAwareDatasource;

    /**
     * Package-private, so only code in this package can construct the provider.
     */
    DatabaseMigrationStatusMetricsProvider(TenantStatusAwareDatasource tenantStatusAwareDatasource) {
        this.tenantStatusAwareDatasource = tenantStatusAwareDatasource;
    }

    @Override
    public String getName() {
        return "topology_database_migration_status";
    }

    @Override
    public String getDescription() {
        return "Topology Database Migration Status";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Each metric gets its own empty labels map, giving an unlabelled series instead of one
        // keyed by tenant.
        metrics.add(Metric.builder()
                .name("successful_db_migrations")
                .type(Metric.MetricType.COUNTER)
                .labels(new HashMap<>())
                .description("Number of successful database migrations")
                .value(tenantStatusAwareDatasource.successfulDbMigrationCount())
                .build());
        metrics.add(Metric.builder()
                .name("failed_db_migrations")
                .type(Metric.MetricType.COUNTER)
                .labels(new HashMap<>())
                .description("Number of failed database migrations")
                .value(tenantStatusAwareDatasource.failedDbMigrationCount())
                .build());
        // Always exactly two metrics are returned, the successful count first and the failed count
        // second.
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
