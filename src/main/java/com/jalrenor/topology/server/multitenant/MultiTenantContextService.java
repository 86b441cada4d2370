/*
 * Binds tenant contexts to the current thread by resolving tenant ids through the tenant registry
 * and storing the result in the shared context service. The public constructor also relays
 * registry add and delete notifications as Spring application events and exposes the registry's
 * tenant context cache stats to metrics. Per-tenant work goes through execute, which walks every
 * registered tenant. Callers that set a context are expected to clear it afterwards, as the
 * request filter and gRPC interceptor do in finally blocks.
 */
package com.jalrenor.topology.server.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.metrics.CacheMetricsService;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.migration.MigrationUtil;
import org.springframework.context.ApplicationEventPublisher;

@Slf4j
public class MultiTenantContextService implements TenantContextService {

    @Getter
    private final TenantRegistryService registryService;
    /**
     * The shared thread-bound holder from the common library; this class delegates to it and keeps
     * no tenant state of its own.
     */
    private final com.jalrenor.commons.multitenantinfra.context.TenantContextService contextService;
    private final MultiTenantConfiguration multiTenantConfiguration;

    public MultiTenantContextService(ApplicationEventPublisher applicationEventPublisher,
                                     com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContextService,
                                     TenantRegistryService registryService,
                                     MultiTenantConfiguration multiTenantConfiguration,
                                     CacheMetricsService cacheMetricsService) {
        this.contextService = tenantContextService;
        this.registryService = registryService;
        this.multiTenantConfiguration = multiTenantConfiguration;
        // Forward tenant registry events to local listeners
        this.registryService.registerForTenantAdded("MultiTenantContextService-tenantAdded",
                t -> {
                    log.info("Received TenantAdded event ({}) from Tenant Registry", t);
                    // The added listener is registered with the database keys the registry marks
                    // mandatory for topology; the deleted listener is registered without such
                    // keys.
                    applicationEventPublisher.publishEvent(TenantRegistryEvent.added(t));
                }, TenantRegistryUtils.getDatabaseMandatoryKeys("topology"));

        this.registryService.registerForTenantDeleted("MultiTenantContextService-tenantDeleted",
                t -> {
                    log.info("Received TenantDeleted event ({}) from Tenant Registry", t);
                    applicationEventPublisher.publishEvent(TenantRegistryEvent.deleted(t));
                });

        // The method reference is read on each report, so metrics see the registry's current cache
        // stats.
        cacheMetricsService.register("TENANT_CONTEXT", registryService::getTenantContextCacheStats);
    }

    /**
     * Lighter constructor for package use: it registers no registry listeners and no cache
     * metrics, so an instance built this way publishes no TenantRegistryEvent.
     */
    MultiTenantContextService(MultiTenantConfiguration multiTenantConfiguration,
                                     com.jalrenor.commons.multitenantinfra.context.TenantContextService tenantContextService,
                                     TenantRegistryService tenantRegistryService) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.contextService = tenantContextService;
        this.registryService = tenantRegistryService;
    }

    @Override
    @Nonnull
    public Optional<TenantContext> getTenantContext() {
        return contextService.getOptionalTenantContext();
    }

    @Override
    public void setTenantContext(@Nonnull String tenantId) {
        try {
            // The registry lookup runs before anything is bound, so when it throws, the thread
            // keeps whatever context it had and the caller gets a RequiredTenantException such as
            // 'Missing tenant: t1'.
            TenantContext tenantContext = registryService.getTenantContext(tenantId);
            Thread currentThread = Thread.currentThread();
            log.trace("Setting tenant {} in thread context {} ({})", tenantId, currentThread.threadId(), currentThread.getName());
            contextService.setTenantContext(tenantContext);
        } catch (TenantRegistryException e) {
            throw new RequiredTenantException(tenantId, e);
        }
    }

    @Nonnull
    public TenantContext requireTenantContext() {
        // Unlike getTenantContext this fails fast: with nothing bound it throws
        // RequiredTenantException with the bare message 'Missing tenant'.
        return contextService.getOptionalTenantContext().orElseThrow(RequiredTenantException::new);
    }

    @Override
    public void clearTenantContext() {
        Thread currentThread = Thread.currentThread();
        log.trace("Clearing tenant from thread context {} ({})", currentThread.threadId(), currentThread.getName());
        contextService.clearTenantContext();
    }

    public MigrationUtil createMigrationUtil(Supplier<Flyway> flywayFactory, DataSource dataSource, DbType dbType) {
        // Hands the migration helper the same configuration, registry and context service this
        // class uses, under the topology service name.
        return new MigrationUtil(multiTenantConfiguration, registryService, contextService, flywayFactory, "topology", dataSource, dbType);
    }

    @Nonnull
    Set<String> getTenants() {
        try {
            // Tenant ids are the keys of the registry's full context map; a registry failure
            // becomes an unchecked TenantRegistryUnrecoverableException, which stops execute
            // before any task runs.
            return registryService.getAllTenantContexts().keySet();
        } catch (TenantRegistryException e) {
            throw new TenantRegistryUnrecoverableException(e);
        }
    }

    @Override
    public void execute(Runnable runnable) {
        getTenants().forEach(tenant -> {
            log.debug("Running task for tenant");
            // Each tenant gets its own try-with-resources block, so the context is closed even
            // when the task throws; an exception for one tenant is logged and the loop moves on to
            // the next.
            try (ClosableContext ignore = new ClosableContext(this, tenant)) {
                runnable.run();
            } catch (Exception e) {
                log.warn("Exception occurred while executing task {}", runnable.getClass().getName(), e);
            }
        });
    }

    @Override
    public boolean isReady() {
        return registryService.isReady();
    }
}
