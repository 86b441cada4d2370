/*
 * Builds Flyway instances for one data source and database type. Migrations are read both from a
 * Java changelog package and from an SQL resource folder, each named after the lowercased DbType,
 * and history is kept in tpl_schema_version. Each get() call returns a new FlywayWithLogging,
 * whose migrate() logs the pending and current versions around the real run. MigrationCallback
 * separately logs each applied migration.
 */
package com.jalrenor.topology.server.changelogs;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.MigrateResult;
import org.jalrenor.storage.DbType;

@Slf4j
public class FlywayFactory implements Supplier<Flyway> {

    private static final String ROOT_SQL_RESOURCE_LOCATION = "/sql";
    /**
     * The %s is filled with the platform name, so a constant named FOO reads classpath
     * …/changelogs/flyway/foo and the resource folder /sql/foo.
     */
    private static final String ROOT_JDBC_CHANGELOG_LOCATION = "classpath:com/jalrenor/topology/server/changelogs/flyway/%s";

    private final DataSource dataSource;
    private final DbType databaseType;
    /**
     * When true, Flyway baselines a schema that has no history table at version 0 before
     * migrating.
     */
    private final boolean useBaseline;

    /**
     * @param dataSource   migratable data source
     * @param databaseType type of DB that we are going to migrate
     * @param useBaseline  true if baseline should be executed
     */
    public FlywayFactory(DataSource dataSource, DbType databaseType, boolean useBaseline) {
        this.dataSource = dataSource;
        this.databaseType = databaseType;
        this.useBaseline = useBaseline;
    }

    @Override
    public Flyway get() {
        String platform = getPlatform();
        String platformSpecificSqlResourceLocation = ROOT_SQL_RESOURCE_LOCATION + "/" + platform;
        // The target LATEST applies every pending version. Because the baseline version is 0, all
        // versioned migrations above 0 still run after baselining.
        Configuration flywayConfiguration = Flyway.configure()
                .target(MigrationVersion.LATEST.getVersion())
                .locations(
                        String.format(ROOT_JDBC_CHANGELOG_LOCATION, platform),
                        platformSpecificSqlResourceLocation
                )
                .dataSource(dataSource)
                .callbacks(new MigrationCallback())
                .table("tpl_schema_version")
                .baselineOnMigrate(useBaseline)
                .baselineVersion(MigrationVersion.fromVersion("0"));
        return new FlywayWithLogging(flywayConfiguration);
    }

    private String getPlatform() {
        // The lowercased enum name selects both migration folders, so the folder names must match
        // it.
        return databaseType.name().toLowerCase();
    }

    private static class FlywayWithLogging extends Flyway {

        public FlywayWithLogging(Configuration configuration) {
            super(configuration);
        }

        @Override
        public MigrateResult migrate() throws FlywayException {
            log.info("Database migration started");
            MigrationInfoService infoService = info();
            List<MigrationInfo> flywayMigrations = Arrays.asList(infoService.all());
            // When Flyway finds no migrations and no history, this returns null without migrating,
            // so callers must accept a null result.
            if (flywayMigrations.isEmpty()) {
                return null;
            }

            Optional<MigrationVersion> latest = getLatestPendingChangeLogVersion();
            log.info("Latest pending Flyway changelog: {}", latest.isPresent() ? latest.get() : "none");
            Optional<MigrationVersion> beforeMigration = getCurrentChangeLogVersion();
            log.info("Current Flyway changelog: {}", beforeMigration.map(MigrationVersion::toString).orElse("none"));
            log.info("Database migration in progress...");
            // The current version is read before and after the real migration, so the log shows
            // the range that was applied.
            MigrateResult migrate = super.migrate();
            Optional<MigrationVersion> afterMigration = getCurrentChangeLogVersion();
            log.info("Current Flyway changelog: {}", afterMigration.map(MigrationVersion::toString).orElse("none"));
            log.info("Database migration done");
            return migrate;
        }

        private Optional<MigrationVersion> getLatestPendingChangeLogVersion() {
            MigrationInfoService infoService = info();
            // Repeatable migrations have no version and are dropped. The latest is taken as the
            // last versioned entry in the order Flyway returns them.
            List<MigrationInfo> flywayMigrations = Arrays.stream(infoService.pending())
                    .filter(m -> m.getVersion() != null)
                    .toList();

            if (flywayMigrations.isEmpty()) {
                return Optional.empty();
            }

            MigrationInfo latest = flywayMigrations.getLast();
            return Optional.of(latest.getVersion());
        }

        private Optional<MigrationVersion> getCurrentChangeLogVersion() {
            MigrationInfoService infoService = info();
            MigrationInfo current = infoService.current();
            // There is no current migration when nothing has been applied yet.
            if (current == null) {
                return Optional.empty();
            }
            return Optional.of(current.getVersion());
        }
    }
}
