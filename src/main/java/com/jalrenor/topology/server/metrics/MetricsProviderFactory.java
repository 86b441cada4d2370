/*
 * Supplies extra metric providers, which MetricsService appends to the predefined ones.
 */
package com.jalrenor.topology.server.metrics;

import java.util.List;

import org.jalrenor.metrics.model.MetricProvider;

public interface MetricsProviderFactory {
    List<MetricProvider> getMetricsProviders();
}
