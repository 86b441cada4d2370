package com.jalrenor.topology.server.changelogs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrenor.topology.server.TestDatabase;
import com.jalrenor.topology.server.config.ConfigurationRepository;

import java.sql.ResultSet;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SingleTenantMigrationExecutorTest {

    @ParameterizedTest
    @ValueSource(strings = {"derby", "postgresql", "mariadb"})
    void migratesOnceAndKeepsTheServiceId(String type) throws Exception {
        try (TestDatabase db = TestDatabase.create(type);
             JFrogDataSource dataSource = new DataSourceFactory().createDataSource(db.dbProperties())) {
            new SingleTenantMigrationExecutor(dataSource, db.type()).executeOnStartup();
            JdbcHelper jdbcHelper = new JdbcHelper(dataSource);
            String serviceId = new ConfigurationRepository(jdbcHelper).getServiceId().getFormattedName();
            assertThat(serviceId).startsWith("jftpl@");

            new SingleTenantMigrationExecutor(dataSource, db.type()).executeOnStartup();
            assertThat(new ConfigurationRepository(jdbcHelper).getServiceId().getFormattedName()).isEqualTo(serviceId);
            try (ResultSet rows = jdbcHelper.executeSelect("SELECT COUNT(*) FROM tpl_configuration")) {
                rows.next();
                assertThat(rows.getInt(1)).isEqualTo(1);
            }
        }
    }

    @Test
    void failedMigrationStopsTheStart() throws Exception {
        try (TestDatabase db = TestDatabase.create("derby");
             JFrogDataSource dataSource = new DataSourceFactory().createDataSource(db.dbProperties())) {
            new JdbcHelper(dataSource).executeUpdate("CREATE TABLE tpl_topology (id VARCHAR(64))");
            assertThatThrownBy(() -> new SingleTenantMigrationExecutor(dataSource, db.type()).executeOnStartup())
                    .isInstanceOf(DatabaseMigrationException.class);
        }
    }
}
