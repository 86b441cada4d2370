/*
 * Stand-in for the storage library's migration utilities: runs a service's Flyway migrations, for
 * the one database or for every tenant's database of the tenant registry.
 */
package org.jalrenor.storage.util.migration;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;

/**
 * In multi-tenant mode Flyway runs with each tenant bound to the thread, so that the data source
 * (which routes by the bound tenant) hands out that tenant's connections.
 */
@Slf4j
public class MigrationUtil {
    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantRegistryService registryService;
    private final TenantContextService contextService;
    private final Supplier<Flyway> flywaySupplier;
    private final String serviceName;
    private final DbType dbType;

    /**
     * The registry and context services may be null when multi-tenancy is disabled. Flyway gets its
     * data source from the supplier; the one given here is the same.
     */
    public MigrationUtil(MultiTenantConfiguration multiTenantConfiguration, TenantRegistryService registryService,
                         TenantContextService contextService, Supplier<Flyway> flywaySupplier, String serviceName,
                         DataSource dataSource, DbType dbType) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.registryService = registryService;
        this.contextService = contextService;
        this.flywaySupplier = flywaySupplier;
        this.serviceName = serviceName;
        this.dbType = dbType;
    }

    /**
     * Single tenant: migrates the database, a failure is thrown. Multi-tenant: migrates every
     * registry tenant, a failure only makes that tenant's event FAILED. Each result goes to the
     * configuration's onMigrationFinish.
     */
    public void initSchemas(MigrationConfiguration configuration) throws InterruptedException, TenantRegistryException {
        if (!multiTenantConfiguration.getEnabled()) {
            log.info("Migrating the {} {} database", serviceName, dbType);
            flywaySupplier.get().migrate();
            configuration.getOnMigrationFinish().accept(new MigrationFinishedEvent(null, MigrationStatus.SUCCESSFUL));
            return;
        }
        List<Callable<Void>> tasks = registryService.getAllTenantContexts().keySet().stream()
                .<Callable<Void>>map(tenantId -> () -> {
                    configuration.getOnMigrationFinish().accept(migrateTenant(tenantId));
                    return null;
                })
                .toList();
        log.info("Migrating the {} databases of {} tenants, {} at a time", serviceName, tasks.size(),
                configuration.getNumberOfParallelMigrations());
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, configuration.getNumberOfParallelMigrations()));
        try {
            executor.invokeAll(tasks);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Migrates one tenant's database with the tenant bound to this thread; the thread's former
     * tenant is bound again afterwards.
     */
    public MigrationFinishedEvent migrateTenant(String tenantId) {
        Optional<TenantContext> previous = contextService.getOptionalTenantContext();
        try {
            contextService.setTenantContext(registryService.getTenantContext(tenantId));
            log.info("Migrating the {} {} database of tenant {}", serviceName, dbType, tenantId);
            flywaySupplier.get().migrate();
            return new MigrationFinishedEvent(tenantId, MigrationStatus.SUCCESSFUL);
        } catch (Exception e) {
            log.error("Migration of the {} database of tenant {} failed", serviceName, tenantId, e);
            return new MigrationFinishedEvent(tenantId, MigrationStatus.FAILED);
        } finally {
            previous.ifPresentOrElse(contextService::setTenantContext, contextService::clearTenantContext);
        }
    }
}
