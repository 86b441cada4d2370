/*
 * Hands out the access client for the tenant in the current context, building and caching one
 * TenantAccessClientProvider per tenant id. getAccessClient reads the tenant id from the context
 * and looks it up in a Guava loading cache. On a miss, the loader builds an AccessJoiner through
 * the factory and wraps it in a new provider. Entries leave the cache after a configured idle time
 * or when a tenant-deleted event arrives, and the removal listener stops each removed provider. In
 * SaaS mode a single bypass client aimed at a configured server URL is also built at construction.
 * stop() first sets a shutdown flag that makes later getAccessClient calls fail, then stops and
 * evicts all cached providers and closes the bypass client.
 */
package com.jalrenor.topology.server.multitenant;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.AccessClientConfiguration;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TopologyAsyncExecutor;
import com.jalrenor.topology.server.accessclient.AccessClientFacade;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;
import com.jalrenor.topology.server.accessclient.AccessJoiner;
import com.jalrenor.topology.server.accessclient.InMemoryAccessConfigStore;
import com.jalrenor.topology.server.accessclient.TenantAccessClientProvider;
import com.jalrenor.topology.server.audit.request.out.RequestOutProcessor;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.tracing.Tracer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.springframework.context.event.EventListener;

/**
 * Provides access client based on current tenant context
 *
 * @see AccessClientFacade
 */
@Slf4j
public class MultiTenantAccessClientProvider implements AccessClientProvider {

    private final ConfigurationProvider configurationProvider;
    private final ServiceIdProvider serviceIdProvider;
    private final Tracer tracer;
    private final MultiTenantContextService tenantContextService;
    private final AccessJoinerFactory factory;

    private final TopologyAsyncExecutor executor;
    /**
     * Set only by stop() and never cleared.
     */
    private final AtomicBoolean shutdownInProgress = new AtomicBoolean();
    /**
     * Keyed by tenant id.
     */
    private final LoadingCache<String, TenantAccessClientProvider> accessPerTenantCache;
    private final CacheMetricsService cacheMetricsService;
    private final AccessClient serverBypassClient;

    public MultiTenantAccessClientProvider(ConfigurationProvider configurationProvider, ServiceIdProvider serviceIdProvider,
            Tracer tracer, MultiTenantContextService tenantContextService, TopologyAsyncExecutor executor,
            CacheMetricsService cacheMetricsService) {
        // Uses AccessJoiner's constructor as the factory.
        this(configurationProvider, serviceIdProvider, tracer, tenantContextService, AccessJoiner::new, executor,
                cacheMetricsService);
    }

    MultiTenantAccessClientProvider(ConfigurationProvider configurationProvider, ServiceIdProvider serviceIdProvider,
            Tracer tracer, MultiTenantContextService tenantContextService, AccessJoinerFactory factory,
            TopologyAsyncExecutor executor, CacheMetricsService cacheMetricsService) {
        this.serviceIdProvider = serviceIdProvider;
        this.tracer = tracer;
        this.tenantContextService = tenantContextService;
        this.factory = factory;
        this.executor = executor;
        this.configurationProvider = configurationProvider;
        this.cacheMetricsService = cacheMetricsService;
        CacheBuilder<String, TenantAccessClientProvider> cacheBuilder = CacheBuilder.newBuilder()
                .expireAfterAccess(configurationProvider.getAccessClientConfiguration().getProviderCacheTimeout())
                .removalListener(this::providerRemoved);
        // Without recordStats the cache's stats() returns zeros, so cache metrics carry values
        // only when metrics are enabled.
        if (configurationProvider.getMetricsConfiguration().isEnabled()) {
            cacheBuilder.recordStats();
        }
        this.accessPerTenantCache = cacheBuilder.build(CacheLoader.from(this::newTenantAccessProvider));
        // Registers a supplier, so the metrics service reads current cache statistics each time it
        // asks.
        this.cacheMetricsService.register("ACCESS_PER_TENANT", this.accessPerTenantCache::stats);
        this.serverBypassClient = initBypassClient();
    }

    @Override
    public Optional<AccessClient> getServerBypassClient() {
        // Empty when not in SaaS mode, when no bypass URL is configured, or when creating the
        // client failed.
        return Optional.ofNullable(serverBypassClient);
    }

    @Nullable
    private AccessClient initBypassClient() {
        if (!configurationProvider.isSaas()) {
            return null;
        }
        AccessClientConfiguration accessClientConfiguration = configurationProvider.getAccessClientConfiguration();
        if (StringUtils.isEmpty(configurationProvider.getAccessClientConfiguration().getServerBypassUrl())) {
            log.warn("Access Server Bypass URL not provided: bypass client not created.");
            return null;
        }
        log.debug("Initializing bypass server using URL: {} with retries: {}",
                accessClientConfiguration.getServerBypassUrl(),
                accessClientConfiguration.getServerBypassMaxJoinRetries());

        // One fixed service id serves both the client builder and the in-memory config store
        // below.
        ServiceId mtServiceId = ServiceId.fromFormattedName("jftpl@0000");
        try {
            AccessClientBuilder builder = AccessClientBuilder.newBuilder()
                    .connectionTimeout(Math.toIntExact(accessClientConfiguration.getConnectionTimeout().toMillis()))
                    .socketTimeout(Math.toIntExact(accessClientConfiguration.getSocketTimeout().toMillis()))
                    .serviceId(mtServiceId)
                    .tokenVerificationResultCacheExpiry(configurationProvider
                            .getAccessClientConfiguration()
                            .getTokenVerificationResultCacheExpirySecs())
                    .tokenVerificationResultCacheSize(configurationProvider
                            .getAccessClientConfiguration()
                            .getTokenVerificationResultCacheSize())
                    .forceRest(true)
                    .bypassAccessServer(true)
                    .httpProcessor(new RequestOutProcessor())
                    .serverUrl(accessClientConfiguration.getServerBypassUrl())
                    .startupPingRetries(accessClientConfiguration.getServerBypassMaxJoinRetries())
                    .skipNodeRegistration(true)
                    .serverInfo(ServerInfo.builder()
                            .server("topology")
                            .serverVersion(configurationProvider.getVersion())
                            .serverRevision(configurationProvider.getRevision())
                            .build());
            // The bootstrap receives the built client plus a supplier of an in-memory config store
            // keyed by the same service id and this node's id.
            return new AccessClientBootstrap(
                    builder.create(),
                    () -> new InMemoryAccessConfigStore(mtServiceId, configurationProvider.getNodeId()))
                    .getAccessClient();
        } catch (Exception e) {
            log.warn("Failed initializing Access Server Bypass client: ", e);
            return null;
        }
    }

    @Override
    public AccessClientFacade getAccessClient() {
        // Checked before the cache lookup, so after shutdown even tenants already cached get no
        // client.
        if (shutdownInProgress.get()) {
            throw new IllegalStateException("Shutdown is in progress");
        }
        TenantContext tenantContext = tenantContextService.requireTenantContext();
        // getUnchecked runs the loader on this calling thread on a miss and rethrows loader
        // failures as unchecked exceptions.
        TenantAccessClientProvider provider = accessPerTenantCache.getUnchecked(tenantContext.getId());
        return provider.getAccessClient();
    }

    private TenantAccessClientProvider newTenantAccessProvider(String tenantID) {
        log.info("Creating Tenant Access Client for {}", tenantID);
        // The loader reads the context again instead of using tenantID. This matches because the
        // loader runs on the thread whose context supplied the cache key.
        TenantContext tenantContext = tenantContextService.requireTenantContext();
        AccessJoiner accessJoiner = factory.create(configurationProvider,
                tenantContextService,
                serviceIdProvider,
                tracer,
                tenantContext::getJoinKey,
                configurationProvider::getAccessUrl);
        return new TenantAccessClientProvider(accessJoiner, executor, configurationProvider, cacheMetricsService);
    }

    @EventListener
    public void onTenantRegistryEvent(TenantRegistryEvent event) {
        log.debug("Received tenant registry event: {}", event);
        // Only DELETED events drop the entry; the invalidation fires providerRemoved, which stops
        // that provider.
        if (event.type() == TenantRegistryEvent.Type.DELETED) {
            log.info("Invalidating the cache for tenant {}", event.tenantId());
            accessPerTenantCache.invalidate(event.tenantId());
        }
    }

    private void providerRemoved(@Nonnull RemovalNotification<String, TenantAccessClientProvider> notification) {
        log.debug("Access client provider removed for tenant {}. Cause: {}", notification.getKey(),
                notification.getCause());
        // Runs for expiry and explicit invalidation alike, so every evicted provider is stopped.
        Optional.ofNullable(notification.getValue())
                .ifPresent(TenantAccessClientProvider::stop);
    }

    @PreDestroy
    public void stop() {
        // Reject new access client requests before stopping the cached providers
        shutdownInProgress.set(true);
        // Stops every cached provider directly. invalidateAll then fires the removal listener,
        // which calls stop on these same providers again.
        accessPerTenantCache.asMap().values().forEach(TenantAccessClientProvider::stop);
        accessPerTenantCache.invalidateAll();
        if (serverBypassClient != null) {
            try {
                // Close errors are only logged, so shutdown always finishes.
                serverBypassClient.close();
            } catch (Exception e) {
                log.warn("Error occurred while closing Access Server Bypass Client", e);
            }
        }
    }
}
