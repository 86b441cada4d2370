/*
 * Stand-in for the metrics library: polls the providers and renders their last results as
 * OpenMetrics text.
 */
package org.jalrenor.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsCollector {
    private static final Logger log = LoggerFactory.getLogger(MetricsCollector.class);

    private final MetricsHelper helper;
    private final Logger metricsLogger;
    private final Logger eventsLogger;
    private final ScheduledExecutorService executor;
    /**
     * The last successful result of each provider.
     */
    private final Map<MetricProvider, List<Metric>> lastResults = new ConcurrentHashMap<>();
    private final List<ScheduledFuture<?>> tasks = new CopyOnWriteArrayList<>();

    /**
     * Schedules every provider with a positive refresh interval at that interval, first run one
     * interval from now.
     */
    public MetricsCollector(MetricsHelper helper, Logger metricsLogger, Logger eventsLogger, ScheduledExecutorService executor) {
        this.helper = helper;
        this.metricsLogger = metricsLogger;
        this.eventsLogger = eventsLogger;
        this.executor = executor;
        for (MetricProvider provider : helper.getProviders()) {
            long interval = provider.getRefreshIntervalMillis();
            if (interval > 0) {
                tasks.add(executor.scheduleWithFixedDelay(() -> refresh(provider), interval, interval, TimeUnit.MILLISECONDS));
            }
        }
    }

    /**
     * Every intervalSeconds, collects all providers anew and logs the metrics.
     */
    void startLogging(long intervalSeconds) {
        tasks.add(executor.scheduleAtFixedRate(this::logMetrics, intervalSeconds, intervalSeconds, TimeUnit.SECONDS));
    }

    /**
     * OpenMetrics text of the providers' last results; a provider not collected yet is collected
     * now. With applicationOnly the predefined providers of the library are left out.
     */
    public String openMetricsCollect(boolean applicationOnly) {
        StringBuilder out = new StringBuilder();
        for (MetricProvider provider : helper.getProviders()) {
            if (applicationOnly && Providers.isPredefined(provider)) {
                continue;
            }
            List<Metric> metrics = lastResults.get(provider);
            if (metrics == null) {
                metrics = refresh(provider);
            }
            if (metrics != null) {
                render(provider, metrics, out);
            }
        }
        return out.append("# EOF\n").toString();
    }

    /**
     * Cancels the scheduled collection and logging; the executor belongs to the caller.
     */
    public void stop() {
        tasks.forEach(task -> task.cancel(false));
        tasks.clear();
    }

    /**
     * Collects one provider and keeps the result; a failure is logged, the previous result stays
     * and null is returned.
     */
    private List<Metric> refresh(MetricProvider provider) {
        try {
            List<Metric> metrics = List.copyOf(provider.collect());
            lastResults.put(provider, metrics);
            return metrics;
        } catch (Exception e) {
            log.warn("Metrics provider {} failed to collect: {}", provider.getName(), e.getMessage(), e);
            return null;
        }
    }

    private void logMetrics() {
        int providers = 0;
        int count = 0;
        for (MetricProvider provider : helper.getProviders()) {
            List<Metric> metrics = refresh(provider);
            if (metrics == null) {
                continue;
            }
            providers++;
            for (Metric metric : metrics) {
                metricsLogger.info(sample(provider, metric));
                count++;
            }
        }
        eventsLogger.info("metrics collected: {} providers, {} metrics", providers, count);
    }

    /**
     * Writes the metrics grouped by name, in order of first appearance, each group under its HELP
     * and TYPE lines, so that samples of one family stay together.
     */
    private static void render(MetricProvider provider, List<Metric> metrics, StringBuilder out) {
        Map<String, List<Metric>> families = new LinkedHashMap<>();
        metrics.forEach(m -> families.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m));
        families.forEach((name, family) -> {
            Metric first = family.getFirst();
            String familyName = metricName(provider, first);
            out.append("# HELP ").append(familyName).append(' ')
                    .append(escape(first.getDescription() == null ? "" : first.getDescription(), false)).append('\n');
            out.append("# TYPE ").append(familyName).append(' ').append(first.getType().openMetricsType()).append('\n');
            family.forEach(m -> out.append(sample(provider, m)).append('\n'));
        });
    }

    /**
     * One sample line, e.g. {@code topology_cache_hit_count{cache_name="users"} 12}.
     */
    private static String sample(MetricProvider provider, Metric metric) {
        String labels = metric.getLabels() == null || metric.getLabels().isEmpty() ? ""
                : metric.getLabels().entrySet().stream()
                        .map(e -> sanitize(e.getKey()) + "=\"" + escape(String.valueOf(e.getValue()), true) + "\"")
                        .collect(Collectors.joining(",", "{", "}"));
        return metricName(provider, metric) + labels + " " + format(metric.getValue());
    }

    private static String metricName(MetricProvider provider, Metric metric) {
        return sanitize(provider.getName() + "_" + metric.getName());
    }

    /**
     * Names may hold letters, digits, '_' and ':' only; anything else becomes '_'.
     */
    private static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9_:]", "_");
    }

    /**
     * Escapes backslash and newline, and in label values the double quote too.
     */
    private static String escape(String text, boolean quote) {
        String escaped = text.replace("\\", "\\\\").replace("\n", "\\n");
        return quote ? escaped.replace("\"", "\\\"") : escaped;
    }

    private static String format(Number value) {
        if (value == null) {
            return "NaN";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            if (Double.isNaN(d)) {
                return "NaN";
            }
            if (Double.isInfinite(d)) {
                return d > 0 ? "+Inf" : "-Inf";
            }
        }
        return value.toString();
    }
}
