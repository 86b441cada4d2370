/*
 * Assembles the metric providers for the multi-tenant server. Three read the shared tenant-aware
 * datasource, one reads the tenant registry, and the rest cover cache statistics, runtime memory
 * and registered services. Lombok generates a constructor that takes the four final fields in
 * declaration order.
 */
package com.jalrenor.topology.server.metrics.provider.multitenant;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.metrics.MetricsProviderFactory;
import com.jalrenor.topology.server.metrics.provider.CacheMetricsProvider;
import com.jalrenor.topology.server.metrics.provider.RegisteredServicesMetricsProvider;
import com.jalrenor.topology.server.metrics.provider.RuntimeMemoryMetricsProvider;
import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;
import com.jalrenor.topology.server.topology.service.TopologyService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jalrenor.metrics.model.MetricProvider;

@RequiredArgsConstructor
public class MultiTenantMetricsProviderFactory implements MetricsProviderFactory {

    /**
     * One datasource instance is shared by the connection, migration and slow-query providers.
     */
    private final TenantStatusAwareDatasource tenantStatusAwareDatasource;
    private final TenantRegistryService tenantRegistryService;
    private final CacheMetricsService cacheMetricsService;
    private final TopologyService topologyService;

    @Override
    public List<MetricProvider> getMetricsProviders() {
        // Each call builds seven new provider instances. List.of returns an immutable list and
        // rejects null elements, but every element here is a freshly created object.
        return List.of(new DatabaseConnectionMetricsProvider(tenantStatusAwareDatasource),
                new DatabaseMigrationStatusMetricsProvider(tenantStatusAwareDatasource),
                new SlowQueriesMetricsProvider(tenantStatusAwareDatasource),
                new TenantListenerMetricsProvider(tenantRegistryService),
                new CacheMetricsProvider(cacheMetricsService),
                new RuntimeMemoryMetricsProvider(),
                new RegisteredServicesMetricsProvider(topologyService));
    }
}
