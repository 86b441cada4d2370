/*
 * Migrates the single "topology" schema at startup. It passes MigrationUtil a configuration that
 * reports multi-tenancy as disabled, together with a FlywayFactory with baselining on.
 * Interruption and other failures are handled the same way as in the multi-tenant executor.
 */
package com.jalrenor.topology.server.changelogs;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;

import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.migration.MigrationConfiguration;
import org.jalrenor.storage.util.migration.MigrationUtil;

@Slf4j
public class SingleTenantMigrationExecutor implements DatabaseMigrationExecutor {

    /**
     * Static and stateless, so one instance serves every executor.
     */
    private static final MultiTenantConfiguration CONFIGURATION = new Config();

    private final MigrationUtil migrationUtil;

    public SingleTenantMigrationExecutor(DataSource dataSource, DbType dbType) {
        this(dataSource, dbType, new FlywayFactory(dataSource, dbType, true));
    }

    /**
     * Accepts any Flyway supplier, so the Flyway source can be swapped without changing the data
     * source.
     */
    SingleTenantMigrationExecutor(DataSource dataSource, DbType dbType, Supplier<Flyway> flywayFactory) {
        migrationUtil = new MigrationUtil(CONFIGURATION, null, null,
                flywayFactory, "topology", dataSource, dbType);
    }

    @Override
    public void executeOnStartup() {
        try {
            // Uses a default MigrationConfiguration, with no finish callback and no parallelism
            // set.
            migrationUtil.initSchemas(MigrationConfiguration.builder().build());

        } catch (InterruptedException e) {
            log.trace("Startup interrupted", e);
            // The interrupt flag is set again and the method returns without throwing.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            throw new DatabaseMigrationException(e);
        }
    }

    /**
     * Reports multi-tenancy as disabled and returns null for every other setting.
     */
    private static class Config implements MultiTenantConfiguration {

        public boolean getEnabled() {
            return false;
        }

        public String getCellId() {
            return null;
        }

        public String getKeyPrefix() {
            return null;
        }

        public TenantRegistryClientConfiguration getTenantRegistryClientConfiguration() {
            return null;
        }

        @Override
        public String getMetaTenantId() {
            return null;
        }
    }
}
