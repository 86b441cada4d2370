/*
 * Reports the pool's configured maximum size and minimum idle count as two gauges, when the given
 * DataSource can be unwrapped to a Hikari pool. The constructor tries the unwrap once. If the
 * source wraps a MetricsDataSource, it first unwraps that layer and looks for Hikari inside it;
 * otherwise it looks for Hikari directly. Both settings are read only at construction, so
 * collect() returns those same numbers on every call. If no Hikari pool is found or unwrapping
 * throws SQLException, the pool field stays null and collect() returns an empty list.
 */
package com.jalrenor.topology.server.metrics.provider.singletenant;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.metric.MetricsDataSource;

@Slf4j
public class DatabaseConnectionMetricsProvider implements MetricProvider {

    /**
     * Stays null when unwrapping failed; collect() uses it as the only test for whether to report
     * anything.
     */
    private HikariDataSource hikariDataSource;
    private int maxPoolSize;
    private int minIdle;

    /*
     Try to unwrap the DataSource and get Hikari Data Source
    */
    DatabaseConnectionMetricsProvider(DataSource dataSource) {
        try {
            // if MetricsDataSource, then get the actual data source
            if (dataSource.isWrapperFor(MetricsDataSource.class)) {
                MetricsDataSource metricDataSource = dataSource.unwrap(MetricsDataSource.class);
                unwrapHikariDataSourceIfPossible(metricDataSource);
            } else {
                unwrapHikariDataSourceIfPossible(dataSource);
            }
        } catch (SQLException e) {
            // A failed unwrap is logged, not thrown, so the provider can still be built and simply
            // reports nothing.
            log.warn("Unable to gather Database Connection Metrics {}", e.getMessage(), e);
        }
    }

    /*
     Unwrap the Hikari Data Source and read its pool settings, if it is wrapped
    */
    private void unwrapHikariDataSourceIfPossible(DataSource dataSource) throws SQLException {
        if (dataSource.isWrapperFor(HikariDataSource.class)) {
            hikariDataSource = dataSource.unwrap(HikariDataSource.class);
            // Copied into plain ints here, so later pool reconfiguration through the MXBean is not
            // reflected in collected values.
            maxPoolSize = hikariDataSource.getHikariConfigMXBean().getMaximumPoolSize();
            minIdle = hikariDataSource.getHikariConfigMXBean().getMinimumIdle();
        } else {
            log.warn("Database source is not HikariDataSource. Hence metrics won't be collected");
        }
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
        // 60 seconds, returned as 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        if (hikariDataSource != null) {
            metrics.add(Metric.builder()
                    .name("max_pool_size")
                    .type(Metric.MetricType.GAUGE)
                    .labels(new HashMap<>())
                    .description("Max Pool Size")
                    .value(maxPoolSize)
                    .build());
            metrics.add(Metric.builder()
                    .name("min_idle")
                    .type(Metric.MetricType.GAUGE)
                    .labels(new HashMap<>())
                    .description("Min Idle Connections")
                    .value(minIdle)
                    .build());
        }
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
