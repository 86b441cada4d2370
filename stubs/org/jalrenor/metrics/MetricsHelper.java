/*
 * Stand-in for the metrics library: holds the providers in use and starts periodic metrics logging.
 */
package org.jalrenor.metrics;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;

public class MetricsHelper {
    private final List<MetricProvider> providers;

    /**
     * Keeps the providers, in order, whose name is not in excludedNames.
     */
    public MetricsHelper(List<MetricProvider> providers, List<String> excludedNames) {
        this.providers = providers.stream().filter(p -> !excludedNames.contains(p.getName())).toList();
    }

    public List<MetricProvider> getProviders() {
        return providers;
    }

    /**
     * A collector that refreshes the providers on the executor and, every intervalSeconds, collects
     * all of them and writes each metric to metricsLogger and a summary line to eventsLogger.
     */
    public MetricsCollector start(Logger metricsLogger, Logger eventsLogger, long intervalSeconds, ScheduledExecutorService executor) {
        MetricsCollector collector = new MetricsCollector(this, metricsLogger, eventsLogger, executor);
        collector.startLogging(intervalSeconds);
        return collector;
    }
}
