/*
 * Stand-in for the storage library's DataSourceFactory: a HikariCP pool wrapped in a
 * MetricsDataSource and a JFrogDataSource.
 */
package org.jalrenor.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.jalrenor.storage.metric.MetricsDataSource;

public class DataSourceFactory {

    public JFrogDataSource createDataSource(DbProperties dbProperties) {
        if (dbProperties.getDbType() == DbType.DERBY && dbProperties.getDbLog() != null) {
            System.setProperty("derby.stream.error.file", dbProperties.getDbLog());
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName(dbProperties.getServiceName() + "-" + dbProperties.getDbType().name().toLowerCase());
        if (dbProperties.getDriver() != null) {
            config.setDriverClassName(dbProperties.getDriver());
        }
        config.setJdbcUrl(dbProperties.getUrl());
        config.setUsername(dbProperties.getUsername());
        config.setPassword(dbProperties.getPassword());
        config.setMaximumPoolSize(dbProperties.getMaxActiveConnections());
        config.setMinimumIdle(Math.min(dbProperties.getMaxIdleConnections(), dbProperties.getMaxActiveConnections()));
        // The pool starts even when the database is not reachable yet; connections are retried on
        // use.
        config.setInitializationFailTimeout(-1);
        return new JFrogDataSource(new MetricsDataSource(new HikariDataSource(config)));
    }
}
