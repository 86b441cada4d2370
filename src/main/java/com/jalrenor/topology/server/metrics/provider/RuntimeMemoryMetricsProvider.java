/*
 * Metric provider that samples the JVM Runtime on each collect call. It reports free, maximum and
 * total heap memory in bytes plus the available processor count, all without labels, and logs the
 * four values at debug level. It reports continuously with a 60-second refresh interval.
 */
package com.jalrenor.topology.server.metrics.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class RuntimeMemoryMetricsProvider implements MetricProvider {
    private final Runtime runtime = Runtime.getRuntime();

    @Override
    public String getName() {
        return "topology_runtime_heap";
    }

    @Override
    public String getDescription() {
        return "Topology Runtime Heap Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // freeMemory is the unused part of totalMemory, the heap currently reserved, so used heap
        // is total minus free. For example, total 512 MB and free 200 MB means 312 MB used.
        long freeMemory = runtime.freeMemory();
        metrics.add(Metric.builder()
                .name("freememory")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .description("Free Memory")
                .value(freeMemory)
                .build());

        // maxMemory is the most the heap may grow to, and Runtime returns Long.MAX_VALUE when
        // there is no inherent limit.
        long maxMemory = runtime.maxMemory();
        metrics.add(Metric.builder()
                .name("maxmemory")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .description("Max Memory")
                .value(maxMemory)
                .build());

        long totalMemory = runtime.totalMemory();
        metrics.add(Metric.builder()
                .name("totalmemory")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .description("Total Memory")
                .value(totalMemory)
                .build());

        // The processor count can change while the JVM runs, so it is re-read on each collect and
        // typed as a GAUGE rather than BYTES.
        int availableProcessors = runtime.availableProcessors();
        metrics.add(Metric.builder()
                .name("processors")
                .type(Metric.MetricType.GAUGE)
                .labels(new HashMap<>())
                .description("Available Processors")
                .value(availableProcessors)
                .build());

        log.debug("Collected Runtime metrics: FreeMemory: {}, MaxMemory: {}, TotalMemory: {}, Available Processors: {}", freeMemory, maxMemory, totalMemory, availableProcessors);
        return metrics;
    }

    @Override
    public MetricProvider.ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
