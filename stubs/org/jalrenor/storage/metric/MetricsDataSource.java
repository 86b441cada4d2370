/*
 * Stand-in for the storage library's MetricsDataSource: wraps a pool and holds the SQL metrics that
 * JdbcHelper records.
 */
package org.jalrenor.storage.metric;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class MetricsDataSource extends DelegatingDataSource implements AutoCloseable {

    private final DatabaseMetrics metrics = new DatabaseMetrics();

    public MetricsDataSource(DataSource target) {
        super(target);
    }

    public DatabaseMetrics getMetrics() {
        return metrics;
    }

    @Override
    public void close() throws Exception {
        if (getTargetDataSource() instanceof AutoCloseable closeable) {
            closeable.close();
        }
    }
}
