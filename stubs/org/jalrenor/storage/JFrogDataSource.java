/*
 * Stand-in for the storage library's JFrogDataSource: the DataSource a service uses. unwrap reaches
 * every DataSource it wraps (MetricsDataSource, the pool).
 */
package org.jalrenor.storage;

import java.io.Closeable;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class JFrogDataSource extends DelegatingDataSource implements Closeable {

    public JFrogDataSource(DataSource target) {
        super(target);
    }

    /**
     * Closes the wrapped data source (the pool) if it can be closed.
     */
    @Override
    public void close() {
        if (getTargetDataSource() instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to close the data source", e);
            }
        }
    }
}
