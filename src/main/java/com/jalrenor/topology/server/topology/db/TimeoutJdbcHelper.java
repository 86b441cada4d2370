/*
 * Adds a query timeout to the statements this JdbcHelper configures: configureStatement is
 * overridden so each statement passed to it gets the same number of seconds.
 */
package com.jalrenor.topology.server.topology.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;

/**
 * A JdbcHelper whose every statement gets the configured query timeout.
 */
public class TimeoutJdbcHelper extends JdbcHelper {

    private final int queryTimeoutSeconds;

    public TimeoutJdbcHelper(JFrogDataSource dataSource, int queryTimeoutSeconds) {
        super(dataSource);
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    @Override
    protected void configureStatement(PreparedStatement statement) throws SQLException {
        // Under JDBC, zero seconds means no limit, and a negative value makes the driver throw
        // SQLException.
        statement.setQueryTimeout(queryTimeoutSeconds);
    }
}
