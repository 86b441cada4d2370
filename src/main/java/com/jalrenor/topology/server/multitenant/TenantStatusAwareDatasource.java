package com.jalrenor.topology.server.multitenant;

import com.jalrenor.topology.environment.DatabaseMigrationRetryConfiguration;
import com.jalrenor.topology.server.TopologyAsyncExecutor;
import com.jalrenor.topology.server.changelogs.FlywayFactory;
import com.jalrenor.topology.server.topology.db.DbTypeProvider;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.jalrenor.storage.util.migration.MigrationFinishedEvent;
import org.jalrenor.storage.util.migration.MigrationStatus;
import org.jalrenor.storage.util.migration.MigrationUtil;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * The DataSource of multi-tenant mode. Connections go to the bound tenant's own pool, and only once
 * a MigrationFinishedEvent said that tenant's database migration succeeded. After a failed
 * migration, asking for a connection retries it on the back-off schedule of the tenant's
 * BackoffRetryMigrator, and fails until a retry succeeds.
 */
@Slf4j
public class TenantStatusAwareDatasource extends JFrogDataSource {

    private final DatabaseMigrationRetryConfiguration retryConfiguration;
    private final MultiTenantContextService tenantContextService;
    private final TenantAwareDataSource tenantAwareDataSource;
    private final Clock clock;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final TopologyAsyncExecutor executor;
    private final MigrationUtil migrationUtil;
    /**
     * One entry per tenant whose migration finished, successfully or not.
     */
    private final Map<String, BackoffRetryMigrator> migrators = new ConcurrentHashMap<>();
    private final AtomicLong successfulMigrations = new AtomicLong();
    private final AtomicLong failedMigrations = new AtomicLong();

    public TenantStatusAwareDatasource(MultiTenantContextService tenantContextService,
                                       DatabaseMigrationRetryConfiguration retryConfiguration,
                                       TenantAwareDataSource tenantAwareDataSource,
                                       DbTypeProvider dbTypeProvider,
                                       Clock clock,
                                       ApplicationEventPublisher applicationEventPublisher,
                                       TopologyAsyncExecutor executor) {
        super(tenantAwareDataSource);
        this.tenantContextService = tenantContextService;
        this.retryConfiguration = retryConfiguration;
        this.tenantAwareDataSource = tenantAwareDataSource;
        this.clock = clock;
        this.applicationEventPublisher = applicationEventPublisher;
        this.executor = executor;
        // Retries and added tenants migrate like the startup migration: no baseline.
        DbType dbType = dbTypeProvider.getDbType();
        this.migrationUtil = tenantContextService.createMigrationUtil(
                new FlywayFactory(tenantAwareDataSource, dbType, false), tenantAwareDataSource, dbType);
    }

    /**
     * The tenant-routing source without the migration check, for the migrations themselves.
     */
    public DataSource getMigratableDataSource() {
        return tenantAwareDataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        requireMigrated();
        return super.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        requireMigrated();
        return super.getConnection(username, password);
    }

    /**
     * True once the tenant's migration succeeded. A failed one is retried first when its back-off
     * has passed.
     */
    public boolean isTenantReady(String tenantId) {
        BackoffRetryMigrator migrator = migrators.get(tenantId);
        if (migrator == null) {
            return false;
        }
        if (!migrator.isMigrationSuccessful()) {
            migrator.retry();
        }
        return migrator.isMigrationSuccessful();
    }

    /**
     * The tenants whose database is migrated.
     */
    public Set<String> getActiveTenants() {
        return migrators.entrySet().stream()
                .filter(entry -> entry.getValue().isMigrationSuccessful())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Migrations that succeeded since start, retries included.
     */
    public long successfulDbMigrationCount() {
        return successfulMigrations.get();
    }

    public long failedDbMigrationCount() {
        return failedMigrations.get();
    }

    /**
     * The pool state of every tenant that has a pool; null for a tenant whose pool is not Hikari.
     */
    public Map<String, DataSourceMetrics> getDataSourceMetrics() {
        Map<String, DataSourceMetrics> metrics = new HashMap<>();
        tenantAwareDataSource.getDataSources().forEach((tenantId, dataSource) -> {
            HikariPoolMXBean pool = null;
            try {
                if (dataSource.isWrapperFor(HikariDataSource.class)) {
                    pool = dataSource.unwrap(HikariDataSource.class).getHikariPoolMXBean();
                }
            } catch (SQLException e) {
                log.warn("Unable to read the database pool of tenant {}: {}", tenantId, e.getMessage(), e);
            }
            metrics.put(tenantId, pool == null ? null : new DataSourceMetrics(pool.getActiveConnections(),
                    pool.getIdleConnections(), pool.getThreadsAwaitingConnection(), pool.getTotalConnections()));
        });
        return metrics;
    }

    /**
     * The queries with the most total time, per tenant that has a pool.
     */
    public Map<String, SortedSet<MetricSqlQuery>> getSlowQueriesForAllDataSources() {
        Map<String, SortedSet<MetricSqlQuery>> queries = new HashMap<>();
        tenantAwareDataSource.getDataSources().forEach((tenantId, dataSource) -> {
            try {
                if (dataSource.isWrapperFor(MetricsDataSource.class)) {
                    queries.put(tenantId, dataSource.unwrap(MetricsDataSource.class).getMetrics().topQueriesByTotalTime());
                }
            } catch (SQLException e) {
                log.warn("Unable to read the query metrics of tenant {}: {}", tenantId, e.getMessage(), e);
            }
        });
        return queries;
    }

    /**
     * Published by the startup migration, by migrations of added tenants and by retries.
     */
    @EventListener
    public void onMigrationFinished(MigrationFinishedEvent event) {
        boolean successful = event.status() == MigrationStatus.SUCCESSFUL;
        log.info("Database migration of tenant {} finished: {}", event.tenantId(), event.status());
        (successful ? successfulMigrations : failedMigrations).incrementAndGet();
        // A retry's own result leaves its migrator, and so its back-off, in place; a result of
        // another status replaces it. Read outside of any map lock: retry() holds the migrator's
        // lock while it publishes.
        BackoffRetryMigrator migrator = migrators.get(event.tenantId());
        if (migrator == null || migrator.isMigrationSuccessful() != successful) {
            migrators.put(event.tenantId(), BackoffRetryMigrator.createBackoffRetryMigrator(event.tenantId(),
                    applicationEventPublisher, event.status(), clock, migrationUtil::migrateTenant, retryConfiguration));
        }
    }

    @EventListener
    public void onTenantRegistryEvent(TenantRegistryEvent event) {
        String tenantId = event.tenantId();
        if (event.type() == TenantRegistryEvent.Type.ADDED) {
            log.info("Migrating the database of added tenant {}", tenantId);
            executor.submit(() -> applicationEventPublisher.publishEvent(migrationUtil.migrateTenant(tenantId)));
        } else {
            migrators.remove(tenantId);
            tenantAwareDataSource.closeDataSource(tenantId);
        }
    }

    private void requireMigrated() throws SQLException {
        String tenantId = tenantContextService.requireTenantContext().getId();
        if (!isTenantReady(tenantId)) {
            throw new SQLException("The database of tenant " + tenantId + " is not migrated");
        }
    }

    /**
     * A tenant's connection pool counts, from the Hikari pool.
     */
    public record DataSourceMetrics(int activeConnection, int idleConnection, int awaitingConnection,
                                    int totalConnection) {
    }
}
