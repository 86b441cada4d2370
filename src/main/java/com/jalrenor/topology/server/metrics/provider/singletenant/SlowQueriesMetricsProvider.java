/*
 * Turns the query statistics kept by a MetricsDataSource wrapper into per-query metrics. On each
 * collect() it unwraps the DataSource and takes the queries ranked by total time. For every query
 * it emits an average-duration metric and an execution-count metric, which share one label holding
 * the SQL flattened to a single line. If the DataSource does not wrap a MetricsDataSource or
 * unwrapping fails, an empty set is used and no metrics come back.
 */
package com.jalrenor.topology.server.metrics.provider.singletenant;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;

/**
 * Single tenant version
 * Don't use this in MT scenario
 */
@Slf4j
public class SlowQueriesMetricsProvider implements MetricProvider {

    private final DataSource dataSource;

    SlowQueriesMetricsProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "topology_slow_queries";
    }

    @Override
    public String getDescription() {
        return "Topology Slow Queries";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        SortedSet<MetricSqlQuery> queriesList = getSlowQueriesList();
        // Guards against a null set from the statistics source; the local fallback set is never
        // null.
        if (null != queriesList) {
            queriesList.forEach(q -> {
                Map<String, Object> labels = new HashMap<>();
                // Leading whitespace is stripped from each SQL line and the lines are joined with
                // single spaces, so "SELECT *\n   FROM t" becomes "SELECT * FROM t". Both metrics
                // for this query share this same map.
                labels.put("query", q.getSql()
                        .lines()
                        .map(String::stripLeading)
                        .collect(Collectors.joining(" ")));

                long duration = q.getTotalTime();
                long count = q.getCount();
                try {
                    metrics.add(Metric.builder()
                            .name("duration")
                            .type(Metric.MetricType.SECONDS)
                            .labels(labels)
                            .description("Time taken for query ")
                            .value(duration / count)
                            .build());

                    // Added only after the duration metric succeeds, so a query either yields both
                    // metrics or neither.
                    metrics.add(Metric.builder()
                            .name("count")
                            .type(Metric.MetricType.COUNTER)
                            .labels(labels)
                            .description("Number of times query has been executed ")
                            .value(count)
                            .build());

                } catch (ArithmeticException e) {
                    log.warn("Arithmetic Exception: slow query duration: {}, slow query count: {}", duration, count, e);
                }
            });
        }
        return metrics;
    }

    private SortedSet<MetricSqlQuery> getSlowQueriesList() {
        log.trace("Collecting slow db query metrics for Topology from MetricsDataSource..");
        try {
            if (dataSource.isWrapperFor(MetricsDataSource.class)) {
                DatabaseMetrics metrics = dataSource.unwrap(MetricsDataSource.class).getMetrics();
                return metrics.topQueriesByTotalTime();
            } else {
                log.debug("DataSource is not wrapper for Metrics Datasource");
            }
        } catch (SQLException e) {
            log.warn("Error using datasource : {}", e.getMessage(), e);
        }
        // Empty set ordered by total time, returned whenever the statistics cannot be reached.
        return new TreeSet<>(Comparator.comparingLong(MetricSqlQuery::getTotalTime));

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
