/*
 * Runs the startup migrations for all tenants through a MigrationUtil built by
 * MultiTenantContextService. That MigrationUtil is given a FlywayFactory with baselining off, over
 * the migratable data source. Each finished migration is published as a Spring application event,
 * and at most parallelism migrations are requested to run at once. On interruption the thread's
 * interrupt flag is set again and the method returns normally. Any other exception is wrapped in
 * DatabaseMigrationException.
 */
package com.jalrenor.topology.server.changelogs;

import com.jalrenor.topology.server.multitenant.MultiTenantContextService;
import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.migration.MigrationConfiguration;
import org.jalrenor.storage.util.migration.MigrationUtil;
import org.springframework.context.ApplicationEventPublisher;

@Slf4j
public class MultiTenantMigrationExecutor implements DatabaseMigrationExecutor {

    private final ApplicationEventPublisher applicationEventPublisher;
    private final MigrationUtil migrationUtil;
    private final int parallelism;

    public MultiTenantMigrationExecutor(ApplicationEventPublisher applicationEventPublisher,
                                        TenantStatusAwareDatasource dataSource,
                                        MultiTenantContextService tenantContextService,
                                        DbType dbType, int parallelism) {
        this(applicationEventPublisher,
                tenantContextService.createMigrationUtil(
                        new FlywayFactory(dataSource.getMigratableDataSource(), dbType, false),
                        dataSource.getMigratableDataSource(),
                        dbType
                ), parallelism);
    }

    /**
     * Lets an already built MigrationUtil be supplied directly, without tenant services.
     */
    MultiTenantMigrationExecutor(ApplicationEventPublisher applicationEventPublisher,
                                 MigrationUtil migrationUtil, int parallelism) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.migrationUtil = migrationUtil;
        this.parallelism = parallelism;
    }

    @Override
    public void executeOnStartup() {
        try {
            MigrationConfiguration configuration = MigrationConfiguration.builder()
                    .onMigrationFinish(applicationEventPublisher::publishEvent)
                    .numberOfParallelMigrations(parallelism)
                    .build();
            migrationUtil.initSchemas(configuration);
        } catch (InterruptedException e) {
            log.trace("Startup interrupted", e);
            // Restoring the interrupt flag keeps the interruption visible to the caller, since no
            // exception is thrown here.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            throw new DatabaseMigrationException(e);
        }
    }
}
