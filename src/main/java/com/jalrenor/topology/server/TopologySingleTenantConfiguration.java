/*
 * Wires the single-tenant set of Spring beans, which applies when resolved.mt.enabled is "false"
 * or not set. One DbProperties bean built from configuration supplies the database type, the
 * single DataSource and the migration executor's type, so all three read the same settings. The
 * DataSource backs the tenant context, which feeds the access client, the readiness service and
 * the node provider. That node provider is the only node source the dispatcher receives.
 */
package com.jalrenor.topology.server;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;
import com.jalrenor.topology.server.accessclient.AccessJoiner;
import com.jalrenor.topology.server.accessclient.TenantAccessClientProvider;
import com.jalrenor.topology.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.topology.server.changelogs.SingleTenantMigrationExecutor;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.metrics.MetricsProviderFactory;
import com.jalrenor.topology.server.metrics.provider.singletenant.SingleTenantMetricsProviderFactory;
import com.jalrenor.topology.server.singletenant.SingleTenantContextService;
import com.jalrenor.topology.server.singletenant.SingleTenantDbProperties;
import com.jalrenor.topology.server.singletenant.SingleTenantReadinessService;
import com.jalrenor.topology.server.system.ReadinessService;
import com.jalrenor.topology.server.topology.db.DbTypeProvider;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.topology.service.CleanupService;
import com.jalrenor.topology.server.topology.service.MtTopologyDispatcher;
import com.jalrenor.topology.server.topology.service.MultiTenantServiceNodesProvider;
import com.jalrenor.topology.server.topology.service.SingleTenantCleanupService;
import com.jalrenor.topology.server.topology.service.SingleTenantMtTopologyDispatcher;
import com.jalrenor.topology.server.topology.service.SysConfigMultiTenantServiceNodesProvider;
import com.jalrenor.topology.server.topology.service.TopologyService;
import com.jalrenor.topology.server.tracing.Tracer;

import java.time.Clock;

import javax.sql.DataSource;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

/**
 * matchIfMissing makes this the configuration that applies when the property is absent.
 */
@Configuration
@ConditionalOnProperty(value = "resolved.mt.enabled", havingValue = "false", matchIfMissing = true)
public class TopologySingleTenantConfiguration {

    /**
     * Built without a tenant context, unlike the multi-tenant provider.
     */
    @Bean
    public ConfigurationProvider configurationProvider() {
        return new ConfigurationProvider();
    }

    /**
     * The dbTypeProvider, dataSource and databaseMigrationExecutor beans all read from this one
     * bean.
     */
    @Bean
    protected DbProperties dbProperties(ConfigurationProvider configurationProvider) {
        return SingleTenantDbProperties.createDbProperties(configurationProvider);
    }

    @Bean
    public DbTypeProvider dbTypeProvider(DbProperties dbProperties) {
        // As a bound method reference, this calls getDbType on dbProperties on every use instead
        // of capturing the type once.
        return dbProperties::getDbType;
    }


    @Bean
    public DataSource dataSource(DbProperties dbProperties) {
        // A single DataSource for the whole service, built directly from the shared properties.
        return new DataSourceFactory().createDataSource(dbProperties);
    }

    @Bean
    public MetricsProviderFactory metricsProviderFactory(DataSource dataSource,
                                                         CacheMetricsService cacheMetricsService,
                                                         TopologyService topologyService) {
        // Receives the plain DataSource, whereas the multi-tenant factory needs the status-aware
        // wrapper and the registry.
        return new SingleTenantMetricsProviderFactory(dataSource, cacheMetricsService, topologyService);
    }

    @Bean
    AccessClientProvider accessClientProvider(ConfigurationProvider configurationProvider,
                                               ServiceIdProvider serviceIdProvider,
                                               Tracer tracer,
                                               TenantContextService tenantContextService,
                                               TopologyAsyncExecutor executor,
                                               CacheMetricsService cacheMetricsService
    ) {

        // The join key and access URL are passed as method references on configurationProvider, so
        // they are read whenever the joiner calls them rather than at bean creation.
        AccessJoiner joiner = new AccessJoiner(configurationProvider, tenantContextService, serviceIdProvider, tracer,
                configurationProvider::getJoinKey, configurationProvider::getAccessUrl);

        // The one joiner is wrapped together with the async executor and the cache metrics.
        return new TenantAccessClientProvider(joiner, executor, configurationProvider, cacheMetricsService);
    }

    @Bean
    public TenantContextService tenantContextService(DataSource dataSource) {
        // Because the context is built on the DataSource, Spring creates the database bean first,
        // as the parameter requires.
        return new SingleTenantContextService(dataSource);
    }


    @Bean
    public DatabaseMigrationExecutor databaseMigrationExecutor(DataSource dataSource, DbProperties dbProperties) {
        // Reads the type straight from DbProperties instead of through dbTypeProvider; both call
        // the same getter.
        return new SingleTenantMigrationExecutor(dataSource, dbProperties.getDbType());
    }


    @Bean
    public ReadinessService readinessService(TenantContextService tenantContextService,
                                             ConfigurationProvider configurationProvider,
                                             TaskScheduler taskScheduler,
                                             Clock clock,
                                             Tracer tracer) {
        // Unlike the multi-tenant readiness service, this one does not receive the DataSource.
        return new SingleTenantReadinessService(tenantContextService, configurationProvider.getHealthCheckConfiguration(), taskScheduler, clock, tracer);
    }

    @Bean
    public MultiTenantServiceNodesProvider additionalServiceNodesSupplier(ConfigurationProvider configurationProvider,
                                                         TenantContextService tenantContextService, Clock clock) {
        // Always the sys config provider, with no Kubernetes alternative as in the multi-tenant
        // configuration.
        return new SysConfigMultiTenantServiceNodesProvider(configurationProvider, tenantContextService, clock);
    }

    @Bean
    public MtTopologyDispatcher mtTopologyDispatcher(MultiTenantServiceNodesProvider additionalServiceNodesSupplier) {
        // The dispatcher takes only the node provider, with no registry reader or multi-tenant
        // settings.
        return new SingleTenantMtTopologyDispatcher(additionalServiceNodesSupplier);
    }

    @Bean
    public CleanupService singleTenantCleanupService(
           TaskScheduler taskScheduler,
           TopologyStorageService topologyStorageService,
           ConfigurationProvider configurationProvider,
           Clock clock,
           Tracer tracer) {
        // Injected by its CleanupService type despite the bean name; it takes no tenant context or
        // DataSource.
        return new SingleTenantCleanupService(taskScheduler, topologyStorageService, configurationProvider, clock, tracer);
    }
}
