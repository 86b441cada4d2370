/*
 * Publishes the datasource's slow-query records as metrics. collect fetches a map of sorted query
 * sets keyed by tenant, and addMetrics turns each recorded query into two metrics, average
 * duration and execution count. Both metrics carry the same tenant_id and query labels. Queries
 * are visited in each set's sorted order. A query with a zero count is logged and skipped, and
 * collection continues.
 */
package com.jalrenor.topology.server.metrics.provider.multitenant;

import com.jalrenor.topology.common.utils.CollectionUtils;
import com.jalrenor.topology.common.utils.MapUtils;
import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.metric.MetricSqlQuery;

@Slf4j
public class SlowQueriesMetricsProvider implements MetricProvider {

    private final TenantStatusAwareDatasource dataSource;

    /**
     * Package-private, so only code in this package can construct the provider.
     */
    SlowQueriesMetricsProvider(TenantStatusAwareDatasource dataSource) {
        this.dataSource = dataSource;
    }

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

    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // A null or empty map leaves the list empty rather than failing.
        Map<String, SortedSet<MetricSqlQuery>> queriesListMap = dataSource.getSlowQueriesForAllDataSources();
        if (MapUtils.isNotNullOrEmpty(queriesListMap)) {
            for (Map.Entry<String, SortedSet<MetricSqlQuery>> queries : queriesListMap.entrySet()) {
                addMetrics(queries.getKey(), queries.getValue(), metrics);
            }
        }
        return metrics;
    }

    /**
     * Appends to the caller's list instead of returning a new one, so every tenant's metrics
     * accumulate into one result.
     */
    private void addMetrics(String tenantId, SortedSet<MetricSqlQuery> queriesList, List<Metric> metrics) {
        // A null or empty set adds nothing for this tenant.
        if (CollectionUtils.isNotNullOrEmpty(queriesList)) {
            queriesList.forEach(q -> {
                Map<String, Object> labels = new HashMap<>();
                labels.put("tenant_id", tenantId);
                // Flattens multi-line SQL to one line by stripping each line's leading whitespace
                // and joining with single spaces, so "SELECT a\n    FROM t" becomes "SELECT a FROM
                // t". Trailing whitespace on each line is kept.
                labels.put("query", q.getSql()
                        .lines()
                        .map(String::stripLeading)
                        .collect(Collectors.joining(" ")));
                long duration = q.getTotalTime();
                long count = q.getCount();
                try {
                    // The value is the mean per execution, computed with truncating long division:
                    // a total of 1000 over 3 runs gives 333. When count is 0, the division throws
                    // before this metric is added, so neither metric for that query is emitted.
                    metrics.add(Metric.builder()
                            .name("duration")
                            .type(Metric.MetricType.SECONDS)
                            .labels(labels)
                            .description("Time taken for query ")
                            .value(duration / count)
                            .build());
                    metrics.add(Metric.builder()
                            .name("count")
                            .type(Metric.MetricType.COUNTER)
                            .labels(labels)
                            .description("Number of times query has been executed ")
                            .value(count)
                            .build());
                } catch (ArithmeticException e) {
                    // The exception is passed last, so SLF4J logs its stack trace after filling
                    // the three placeholders. The forEach loop then moves on to the next query.
                    log.warn("Arithmetic Exception: slow query duration: {}, slow query count: {}.Cause {}",
                            duration, count, e.getMessage(), e);
                }
            });
        }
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
