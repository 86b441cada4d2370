/*
 * Builds and owns the server's metrics collector at construction time and serves OpenMetrics text
 * from it. If configuration disables metrics, init returns early and both collector and executor
 * stay null. Otherwise it merges the predefined providers for the configured home directory with
 * those from MetricsProviderFactory, and it excludes the configured names plus the fixed system
 * ones. It then either starts periodic logging through MetricsHelper on a one-thread scheduler, or
 * builds a MetricsCollector on a small named pool. On shutdown, preDestroy stops the collector
 * before shutting down the executor.
 */
package com.jalrenor.topology.server.metrics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.MetricsConfiguration;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.MetricsCollector;
import org.jalrenor.metrics.MetricsHelper;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MetricsService {
    /**
     * These names are excluded on top of whatever the configuration excludes.
     */
    private static final List<String> EXCLUDED_METRICS = List.of("sys_memory", "sys_cpu");
    private static final Logger METRICS_LOGGER = LoggerFactory.getLogger("METRICS");
    private static final Logger METRIC_EVENTS_LOGGER = LoggerFactory.getLogger("METRICS_EVENTS");
    private final MetricsConfiguration configuration;
    private final MetricsProviderFactory metricsProviderFactory;
    private MetricsCollector metricsCollector;
    private ScheduledExecutorService scheduledExecutorService;

    public MetricsService(ConfigurationProvider configurationProvider, MetricsProviderFactory metricsProviderFactory) {
        this.configuration = configurationProvider.getMetricsConfiguration();
        this.metricsProviderFactory = metricsProviderFactory;
        // Calling init inside the constructor means the collector exists, or is known to be
        // absent, before any caller reaches getOpenMetrics.
        init();
    }

    private void init() {
        if (!configuration.isEnabled()) {
            log.info("Metrics Framework Service is disabled");
            return;
        }

        MetricsHelper metricsHelper = new MetricsHelper(getMetricsProviders(), getExcludedProviders());
        if (configuration.logPeriodically()) {
            this.scheduledExecutorService = Executors.newScheduledThreadPool(1);
            this.metricsCollector = metricsHelper.start(METRICS_LOGGER, METRIC_EVENTS_LOGGER, configuration.getInterval().toSeconds(), scheduledExecutorService);
        } else {
            this.scheduledExecutorService = Executors.newScheduledThreadPool(getThreadPoolSize(metricsHelper.getProviders().size()),
                    new ThreadFactoryBuilder().setNameFormat("MetricsJob").build());
            this.metricsCollector = new MetricsCollector(metricsHelper, METRICS_LOGGER, METRIC_EVENTS_LOGGER, scheduledExecutorService);
        }

        log.info(MarkerFactory.getMarker("AUDIT"), "Metrics Framework service is started and is running in background...");
    }

    private int getThreadPoolSize(int numOfProviders) {
        // The pool gets half the providers plus one thread, capped at 5. For example, 3 providers
        // give 3/2+1 = 2 threads, 10 providers give 6 capped to 5, and 0 providers give 1.
        int threadPoolSize = Math.min(numOfProviders / 2 + 1, 5);
        log.debug("Num of providers: {}, Thread pool size: {}", numOfProviders, threadPoolSize);
        return threadPoolSize;
    }

    public String getOpenMetrics(boolean applicationMetricsOnly) {
        // Precondition: metrics must be enabled, because otherwise metricsCollector is null and
        // this throws NullPointerException.
        return metricsCollector.openMetricsCollect(applicationMetricsOnly);
    }

    private List<String> getExcludedProviders() {
        return Stream.concat(configuration.getExclusions().stream(), EXCLUDED_METRICS.stream()).toList();
    }

    private List<MetricProvider> getMetricsProviders() {
        List<MetricProvider> metricsProviders = Providers.getPredefinedProviders(configuration.getHomeDir());
        // addAll mutates the list returned by getPredefinedProviders, so that list must be
        // modifiable.
        metricsProviders.addAll(metricsProviderFactory.getMetricsProviders());
        return metricsProviders;
    }

    @PreDestroy
    public void preDestroy() {
        if (metricsCollector != null) {
            log.debug("Stopping metrics collector");
            // The collector is stopped before its executor is shut down. The shutdown lets already
            // submitted tasks finish but accepts no new ones.
            metricsCollector.stop();
        }

        if (scheduledExecutorService != null) {
            log.debug("Stopping metrics executor service");
            scheduledExecutorService.shutdown();
        }
    }
}
