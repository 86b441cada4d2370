/*
 * Stand-in for the storage library's JdbcHelper: runs parameterized SQL on connections taken through
 * Spring's DataSourceUtils, so statements join the current Spring transaction. Each run's time is
 * recorded in the MetricsDataSource the data source wraps.
 */
package org.jalrenor.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.jalrenor.storage.metric.MetricsDataSource;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class JdbcHelper {

    private final DataSource dataSource;

    public JdbcHelper(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * The caller must close the result set; that closes its statement and releases the connection.
     */
    public ResultSet executeSelect(String sql, Object... params) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        PreparedStatement statement = null;
        try {
            statement = prepare(connection, sql, params);
            long start = System.nanoTime();
            ResultSet resultSet = statement.executeQuery();
            record(sql, start);
            return closingResultSet(resultSet, statement, connection);
        } catch (SQLException | RuntimeException e) {
            close(statement, connection);
            throw e;
        }
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            long start = System.nanoTime();
            int updated = statement.executeUpdate();
            record(sql, start);
            return updated;
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * Runs the statement once per parameter row as one JDBC batch and returns the rows changed. A
     * row the driver reports without a count counts as one.
     */
    public int executeBatch(String sql, List<Object[]> paramRows) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            configureStatement(statement);
            for (Object[] params : paramRows) {
                setParams(statement, params);
                statement.addBatch();
            }
            long start = System.nanoTime();
            int[] counts = statement.executeBatch();
            record(sql, start);
            int updated = 0;
            for (int count : counts) {
                updated += count == PreparedStatement.SUCCESS_NO_INFO ? 1 : Math.max(count, 0);
            }
            return updated;
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * Called for every statement before it runs, e.g. to set a query timeout.
     */
    protected void configureStatement(PreparedStatement statement) throws SQLException {
    }

    private PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            configureStatement(statement);
            setParams(statement, params);
            return statement;
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    private static void setParams(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                statement.setNull(i + 1, Types.VARCHAR);
            } else {
                statement.setObject(i + 1, params[i]);
            }
        }
    }

    private void record(String sql, long startNanos) throws SQLException {
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        if (dataSource.isWrapperFor(MetricsDataSource.class)) {
            dataSource.unwrap(MetricsDataSource.class).getMetrics().record(sql, elapsedMillis);
        }
    }

    private void close(PreparedStatement statement, Connection connection) throws SQLException {
        try {
            if (statement != null) {
                statement.close();
            }
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * A view of the result set whose close also closes the statement and releases the connection.
     */
    private ResultSet closingResultSet(ResultSet resultSet, PreparedStatement statement, Connection connection) {
        AtomicBoolean closed = new AtomicBoolean();
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    try {
                        Object result = method.invoke(resultSet, args);
                        if ("close".equals(method.getName()) && !closed.getAndSet(true)) {
                            close(statement, connection);
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
