/*
 * Checks that executeOnStartup fails with DatabaseMigrationException when the new Derby database
 * already holds a tpl_topology table created directly before it runs. The executor is built
 * straight on the data source, with no Spring context, and the try block closes the data source
 * before dropping the database.
 */
package com.jalrenor.topology.server.changelogs;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrenor.topology.server.TestDatabase;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.Test;

/**
 * Restarts that migrate nothing again are checked by StartupTest and SingleTenantDatabaseStartTest.
 */
class SingleTenantMigrationExecutorTest {

    @Test
    void failedMigrationStopsTheStart() throws Exception {
        try (TestDatabase db = TestDatabase.create("derby");
             JFrogDataSource dataSource = new DataSourceFactory().createDataSource(db.dbProperties())) {
            // This single-column table exists before the migration runs.
            new JdbcHelper(dataSource).executeUpdate("CREATE TABLE tpl_topology (id VARCHAR(64))");
            assertThatThrownBy(() -> new SingleTenantMigrationExecutor(dataSource, db.type()).executeOnStartup())
                    .isInstanceOf(DatabaseMigrationException.class);
        }
    }
}
