/*
 * Builds the fixed set of five metric providers for single-tenant mode, giving the same injected
 * DataSource to both the connection-pool and slow-query providers. Lombok makes the three fields
 * private and final and generates a constructor that takes them in declared order.
 */
package com.jalrenor.topology.server.metrics.provider.singletenant;

import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.metrics.MetricsProviderFactory;
import com.jalrenor.topology.server.metrics.provider.CacheMetricsProvider;
import com.jalrenor.topology.server.metrics.provider.RegisteredServicesMetricsProvider;
import com.jalrenor.topology.server.metrics.provider.RuntimeMemoryMetricsProvider;
import com.jalrenor.topology.server.topology.service.TopologyService;

import java.util.List;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jalrenor.metrics.model.MetricProvider;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class SingleTenantMetricsProviderFactory implements MetricsProviderFactory {

    DataSource dataSource;
    CacheMetricsService cacheMetricsService;
    TopologyService topologyService;

    @Override
    public List<MetricProvider> getMetricsProviders() {
        // Fresh provider instances are created on every call, so the connection provider's
        // constructor redoes its unwrapping and settings reads each time. List.of returns an
        // unmodifiable list.
        return List.of(new DatabaseConnectionMetricsProvider(dataSource),
                new SlowQueriesMetricsProvider(dataSource),
                new CacheMetricsProvider(cacheMetricsService),
                new RuntimeMemoryMetricsProvider(),
                new RegisteredServicesMetricsProvider(topologyService));
    }
}
