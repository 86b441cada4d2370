/*
 * Turns the tenant-aware datasource's per-key connection-pool snapshots into gauges. Each collect
 * call reads the current snapshot map and emits four metrics for every non-null entry: active,
 * idle, awaiting and total connections. Each metric is labelled with that entry's key as
 * tenant_id. Apart from the datasource reference it holds no state, so every refresh shows what
 * the datasource reports at that moment.
 */
package com.jalrenor.topology.server.metrics.provider.multitenant;

import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class DatabaseConnectionMetricsProvider implements MetricProvider {

    private final TenantStatusAwareDatasource dataSource;

    /**
     * Package-private, so only code in this package can construct the provider.
     */
    DatabaseConnectionMetricsProvider(TenantStatusAwareDatasource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "topology_db_connections";
    }

    @Override
    public String getDescription() {
        return "Topology Database Connection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Requests a refresh every 60 seconds, which is 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60);
    }

    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Entries with a null snapshot are skipped entirely, so a key without pool data produces
        // no metrics rather than zeros.
        dataSource.getDataSourceMetrics().forEach((k, v) -> {
            if (v != null) {
                // A fresh map is built per key, so one tenant's tenant_id value is never
                // overwritten by the next key's value.
                Map<String, Object> labels = new HashMap<>();
                labels.put("tenant_id", k);

                metrics.add(Metric.builder()
                        .name("active_connections")
                        .type(Metric.MetricType.GAUGE)
                        .labels(labels)
                        .description("Active Connections")
                        .value(v.activeConnection())
                        .build());
                metrics.add(Metric.builder()
                        .name("idle_connections")
                        .type(Metric.MetricType.GAUGE)
                        .labels(labels)
                        .description("Idle Connections")
                        .value(v.idleConnection())
                        .build());
                metrics.add(Metric.builder()
                        .name("awaiting_connections")
                        .type(Metric.MetricType.GAUGE)
                        .labels(labels)
                        .description("Awaiting Connections")
                        .value(v.awaitingConnection())
                        .build());
                metrics.add(Metric.builder()
                        .name("total_connections")
                        .type(Metric.MetricType.GAUGE)
                        .labels(labels)
                        .description("Total Connections")
                        .value(v.totalConnection())
                        .build());
            }
        });
        // For two non-null keys the list holds eight metrics, four per key in the order active,
        // idle, awaiting, total.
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
