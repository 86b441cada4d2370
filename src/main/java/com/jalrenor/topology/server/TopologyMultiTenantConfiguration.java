/*
 * Wires the multi-tenant set of Spring beans, which applies only when resolved.mt.enabled is
 * "true". A commons tenant context and the sys config feed a tenant registry client, and that
 * client reaches the registry over one shared HTTP client. The registry and context back a
 * per-tenant TenantAwareDataSource, which is wrapped in a TenantStatusAwareDatasource. Several
 * later beans cast the injected DataSource to TenantStatusAwareDatasource and the
 * TenantContextService to MultiTenantContextService, so those two beans must keep returning these
 * concrete types. The literal "topology" is passed as the service name to the configuration, the
 * registry client and the datasource.
 */
package com.jalrenor.topology.server;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.KubernetesServiceFetcherConfiguration;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;
import com.jalrenor.topology.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.topology.server.changelogs.MultiTenantMigrationExecutor;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.metrics.MetricsProviderFactory;
import com.jalrenor.topology.server.metrics.provider.multitenant.MultiTenantMetricsProviderFactory;
import com.jalrenor.topology.server.multitenant.MultiTenantAccessClientProvider;
import com.jalrenor.topology.server.multitenant.MultiTenantContextService;
import com.jalrenor.topology.server.multitenant.MultiTenantReadinessService;
import com.jalrenor.topology.server.multitenant.TenantMtServiceRegistryReader;
import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;
import com.jalrenor.topology.server.system.ReadinessService;
import com.jalrenor.topology.server.topology.client.TopologyHttpClientBuilder;
import com.jalrenor.topology.server.topology.db.DbTypeProvider;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.topology.service.CleanupService;
import com.jalrenor.topology.server.topology.service.K8SMultiTenantServiceNodesProvider;
import com.jalrenor.topology.server.topology.service.MtTopologyDispatcher;
import com.jalrenor.topology.server.topology.service.MultiTenantCleanupService;
import com.jalrenor.topology.server.topology.service.MultiTenantMtTopologyDispatcher;
import com.jalrenor.topology.server.topology.service.MultiTenantServiceNodesProvider;
import com.jalrenor.topology.server.topology.service.SysConfigMultiTenantServiceNodesProvider;
import com.jalrenor.topology.server.topology.service.TopologyService;
import com.jalrenor.topology.server.tracing.Tracer;

import io.kubernetes.client.util.Namespaces;

import java.io.IOException;
import java.time.Clock;

import javax.sql.DataSource;

import org.apache.http.client.HttpClient;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

/**
 * For the values "true" and "false", only one of this class and the single-tenant configuration
 * applies, and the other one supplies the shared bean types such as DataSource, ReadinessService
 * and CleanupService, so consumers depend only on those interfaces.
 */
@Configuration
@ConditionalOnProperty(value = "resolved.mt.enabled", havingValue = "true")
public class TopologyMultiTenantConfiguration {

    /**
     * Commons-library tenant context, a separate type from the topology TenantContextService bean
     * below despite the same simple name; ConfigurationProvider and TenantAwareDataSource receive
     * this one.
     */
    @Bean
    protected com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContext() {
        return new com.jalrenor.commons.multitenantinfra.context.TenantContextService();
    }

    /**
     * Multi-tenant settings read from the sys config for the "topology" service; the registry
     * client and the topology dispatcher both depend on them.
     */
    @Bean
    protected MultiTenantConfiguration multiTenantConfiguration(ConfigurationProvider configurationProvider) {
        return new MultiTenantConfigurationImpl(configurationProvider.getSysConfig(), "topology");
    }

    /**
     * One HTTP client built from configuration; the registry service gets it through a supplier
     * lambda that returns this same instance on every call.
     */
    @Bean
    protected HttpClient topologyHttpClient(ConfigurationProvider configurationProvider) {
        return new TopologyHttpClientBuilder(configurationProvider).build();
    }

    /**
     * The registry client is scoped to "topology" and given the database keys the library marks as
     * mandatory for that service; a TenantRegistryException thrown here fails bean creation and
     * with it the context startup.
     */
    @Bean
    protected TenantRegistryService tenantRegistryService(HttpClient topologyHttpClient,
                                                          MultiTenantConfiguration multiTenantConfiguration) throws TenantRegistryException {
        return new TenantRegistryService(multiTenantConfiguration, () -> topologyHttpClient, "topology",
                TenantRegistryUtils.getDatabaseMandatoryKeys("topology"));
    }

    /**
     * Unlike the single-tenant variant, this provider is bound to the commons tenant context
     * instead of being built with no arguments.
     */
    @Bean
    public ConfigurationProvider configurationProvider(com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContextService) {
        return new ConfigurationProvider(tenantContextService);
    }

    /**
     * Returns a MultiTenantContextService, which the datasource, access-client, migration,
     * readiness and cleanup beans cast back to; it combines the commons context, the registry, the
     * multi-tenant settings and the cache metrics, and it also gets the event publisher.
     */
    @Bean
    public TenantContextService tenantContextService(ApplicationEventPublisher applicationEventPublisher, com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContextService, MultiTenantConfiguration multiTenantConfiguration, TenantRegistryService tenantRegistryService, CacheMetricsService cacheMetricsService) {
        return new MultiTenantContextService(applicationEventPublisher, tenantContextService, tenantRegistryService, multiTenantConfiguration, cacheMetricsService);
    }

    @Bean
    public MetricsProviderFactory metricsProviderFactory(DataSource dataSource, TenantRegistryService tenantRegistryService, CacheMetricsService cacheMetricsService, TopologyService topologyService) {
        // The cast holds because the dataSource bean below returns a TenantStatusAwareDatasource.
        return new MultiTenantMetricsProviderFactory((TenantStatusAwareDatasource) dataSource, tenantRegistryService, cacheMetricsService, topologyService);
    }

    /**
     * Builds two layers: an inner TenantAwareDataSource, and an outer TenantStatusAwareDatasource
     * that adds migration settings, the clock, the event publisher and the async executor.
     */
    @Bean
    public DataSource dataSource(
            ConfigurationProvider configurationProvider,
            TenantContextService topologyTenantContextService,
            com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContextService,
            TenantRegistryService tenantRegistryService,
            DbTypeProvider dbTypeProvider,
            Clock clock,
            TopologyAsyncExecutor executor,
            ApplicationEventPublisher applicationEventPublisher
    ) {
        // The factory lambda is called with a tenant's database properties and builds a DataSource
        // for them through DataSourceFactory; the commons tenant context, not the topology one, is
        // passed here.
        TenantAwareDataSource tenantAwareDataSource = new TenantAwareDataSource(configurationProvider.getSysConfig(), tenantContextService, tenantRegistryService, "topology",
                dbProps -> new DataSourceFactory().createDataSource(dbProps));
        // The cast to MultiTenantContextService relies on the tenantContextService bean above.
        return new TenantStatusAwareDatasource((MultiTenantContextService) topologyTenantContextService,configurationProvider.getDatabaseMigrationConfiguration(), tenantAwareDataSource, dbTypeProvider, clock, applicationEventPublisher, executor);
    }

    /**
     * The type is fixed to PostgreSQL and does not depend on any database properties; the
     * migration executor reads its type from here.
     */
    @Bean
    public DbTypeProvider dbTypeProvider() {
        return () -> DbType.POSTGRESQL;
    }

    @Bean
    public AccessClientProvider accessClientProvider(
            ConfigurationProvider configurationProvider,
            ServiceIdProvider serviceIdProvider,
            Tracer tracer,
            TenantContextService tenantContextService,
            TopologyAsyncExecutor executor,
            CacheMetricsService cacheMetricsService
    ) {
        // The context cast relies on tenantContextService returning a MultiTenantContextService.
        return new MultiTenantAccessClientProvider(configurationProvider, serviceIdProvider, tracer, (MultiTenantContextService) tenantContextService, executor, cacheMetricsService);
    }

    @Bean
    public DatabaseMigrationExecutor databaseMigrationExecutor(ConfigurationProvider configurationProvider,
                                                               DataSource dataSource,
                                                               TenantContextService tenantContextService,
                                                               ApplicationEventPublisher applicationEventPublisher,
                                                               DbTypeProvider dbTypeProvider) {
        // Both casts depend on the concrete types returned by dataSource and tenantContextService;
        // the executor runs tenant migrations with the parallelism count taken from configuration.
        TenantStatusAwareDatasource mtDataSource = (TenantStatusAwareDatasource) dataSource;
        MultiTenantContextService mtTenantContextService = (MultiTenantContextService) tenantContextService;
        return new MultiTenantMigrationExecutor(applicationEventPublisher, mtDataSource, mtTenantContextService,
                dbTypeProvider.getDbType(), configurationProvider.getMultitenantParallelMigrationsCount());
    }

    @Bean
    public TenantMtServiceRegistryReader tenantMtServiceRegistryReader(TenantRegistryService tenantRegistryService) {
        // Wraps the registry service for the dispatcher below.
        return new TenantMtServiceRegistryReader(tenantRegistryService);
    }

    @Bean
    public MtTopologyDispatcher mtTopologyDispatcher(MultiTenantServiceNodesProvider multiTenantServiceNodeSupplier,
                                                     TenantContextService tenantContextService,
                                                     TenantMtServiceRegistryReader tenantMtServiceRegistryReader,
                                                     MultiTenantConfiguration multiTenantConfiguration) {

        // Receives whichever node provider multiTenantServiceNodeSupplier chose, together with the
        // registry reader and the multi-tenant settings.
        return new MultiTenantMtTopologyDispatcher(multiTenantServiceNodeSupplier, tenantContextService, tenantMtServiceRegistryReader, multiTenantConfiguration);
    }

    /**
     * The node source is chosen once, when the bean is created, so a change to the Kubernetes flag
     * takes effect only after the context is rebuilt.
     */
    @Bean
    public MultiTenantServiceNodesProvider multiTenantServiceNodeSupplier(
            Clock clock,
            ConfigurationProvider configurationProvider,
            TenantContextService tenantContextService,
            TaskScheduler taskScheduler
    ) throws IOException {
        KubernetesServiceFetcherConfiguration k8sConfiguration = configurationProvider.getK8sConfiguration();
        // Built in both branches: it is returned directly when Kubernetes is off, and passed into
        // the Kubernetes provider when it is on.
        SysConfigMultiTenantServiceNodesProvider sysConfigMultiTenantServiceNodeProvider = new SysConfigMultiTenantServiceNodesProvider(configurationProvider, tenantContextService, clock);
        if (k8sConfiguration.isEnabled()) {
            // The pod namespace is looked up through Namespaces.getPodNamespace, and the task
            // scheduler is passed in as well.
            return new K8SMultiTenantServiceNodesProvider(k8sConfiguration, clock, Namespaces::getPodNamespace, sysConfigMultiTenantServiceNodeProvider, tenantContextService, taskScheduler);
        }
        return sysConfigMultiTenantServiceNodeProvider;
    }

    @Bean
    public ReadinessService readinessService(
            TenantContextService tenantContextService,
            ConfigurationProvider configurationProvider,
            TaskScheduler taskScheduler,
            Clock clock,
            Tracer tracer,
            DataSource dataSource
    ) {
        // Besides what the single-tenant readiness service takes, this one also gets the
        // status-aware datasource.
        return new MultiTenantReadinessService((MultiTenantContextService) tenantContextService, configurationProvider.getHealthCheckConfiguration(), taskScheduler, clock, tracer, (TenantStatusAwareDatasource) dataSource);
    }

    @Bean
    public CleanupService cleanupService(
            TaskScheduler taskScheduler,
            TopologyStorageService topologyStorageService,
            ConfigurationProvider configurationProvider,
            TenantContextService tenantContextService,
            DataSource dataSource,
            Clock clock,
            Tracer tracer
    ) {
        // Cleanup gets the multi-tenant context and the status-aware datasource, neither of which
        // the single-tenant cleanup service takes.
        return new MultiTenantCleanupService(taskScheduler, topologyStorageService, configurationProvider, (MultiTenantContextService) tenantContextService, (TenantStatusAwareDatasource) dataSource, clock, tracer);
    }

}
