/*
 * Metric provider that turns the cache statistics registered in CacheMetricsService into metrics,
 * reporting continuously with a 60-second refresh interval. Each collect call takes a fresh
 * snapshot of all registered caches and emits eight metrics per cache, each labelled with the
 * cache name. Six are counters, one is the total load time in seconds, and one is the hit-rate
 * gauge. A snapshot with no caches yields an empty list.
 */
package com.jalrenor.topology.server.metrics.provider;

import com.google.common.cache.CacheStats;
import com.jalrenor.topology.common.utils.MapUtils;
import com.jalrenor.topology.server.metrics.CacheMetricsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.Metric.MetricType;
import org.jalrenor.metrics.model.MetricProvider;

public class CacheMetricsProvider implements MetricProvider {
    private final CacheMetricsService cacheMetricsService;

    public CacheMetricsProvider(CacheMetricsService cacheMetricsService) {
        this.cacheMetricsService = cacheMetricsService;
    }

    @Override
    public String getName() {
        return "topology_cache";
    }

    @Override
    public String getDescription() {
        return "Topology Cache Metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // TimeUnit converts 60 seconds to 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // getAllStats invokes each registered supplier, so the numbers are read at collect time
        // rather than held here.
        Map<String, CacheStats> cacheStats = cacheMetricsService.getAllStats();
        if (MapUtils.isNotNullOrEmpty(cacheStats)) {
            for (Map.Entry<String, CacheStats> cacheEntry : cacheStats.entrySet()) {
                // A new label map is built for each cache and shared by that cache's eight
                // metrics. Creating it inside the loop keeps caches from overwriting each other's
                // name label.
                Map<String, Object> labels = new HashMap<>();
                labels.put("cache_name", cacheEntry.getKey());
                // Guava counts are cumulative since the cache was created, which fits the COUNTER
                // type.
                metrics.add(Metric.builder()
                        .name("hit_count")
                        .type(MetricType.COUNTER)
                        .labels(labels)
                        .description("Cache Hit Count")
                        .value(cacheEntry.getValue().hitCount())
                        .build());

                metrics.add(Metric.builder()
                        .name("miss_count")
                        .type(MetricType.COUNTER)
                        .labels(labels)
                        .description("Cache Miss Count")
                        .value(cacheEntry.getValue().missCount())
                        .build());

                metrics.add(Metric.builder()
                        .name("load_count")
                        .type(MetricType.COUNTER)
                        .labels(labels)
                        .description("Cache Load Count")
                        .value(cacheEntry.getValue().loadCount())
                        .build());

                // Successful loads plus failed loads equal load_count. For example, 10 loads with
                // 2 exceptions report success_load_count 8 and failure_load_count 2.
                metrics.add(Metric.builder()
                        .name("success_load_count")
                        .type(MetricType.COUNTER)
                        .labels(labels)
                        .description("Cache Success Load Count")
                        .value(cacheEntry.getValue().loadSuccessCount())
                        .build());

                metrics.add(Metric.builder()
                        .name("failure_load_count")
                        .type(MetricType.COUNTER)
                        .labels(labels)
                        .description("Cache Failure Load Count")
                        .value(cacheEntry.getValue().loadExceptionCount())
                        .build());

                metrics.add(Metric.builder()
                        .name("evict_count")
                        .type(MetricType.COUNTER)
                        .labels(labels)
                        .description("Cache Evict Count")
                        .value(cacheEntry.getValue().evictionCount())
                        .build());

                // Guava gives the total load time in nanoseconds; the metric is in seconds.
                metrics.add(Metric.builder()
                        .name("load_total_time")
                        .type(MetricType.SECONDS)
                        .labels(labels)
                        .description("Cache Total Time Taken in load")
                        .value(cacheEntry.getValue().totalLoadTime() / (double) TimeUnit.SECONDS.toNanos(1))
                        .build());

                // hitRate is hits divided by hits plus misses, and Guava returns 1.0 when there
                // have been no requests. For example, 3 hits and 1 miss give 0.75.
                metrics.add(Metric.builder()
                        .name("hit_rate")
                        .type(MetricType.GAUGE)
                        .labels(labels)
                        .description("Cache Hit Rate")
                        .value(cacheEntry.getValue().hitRate())
                        .build());
            }
        }
        return metrics;
    }

    @Override
    public MetricProvider.ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // The method returns the constant 0, because this class records no collect time.
        return 0;
    }
}
