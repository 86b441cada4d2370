/*
 * Stand-in for the storage library's TenantAwareDataSource: one connection pool per tenant, each
 * built from the tenant's database settings in the tenant registry, chosen by the tenant bound to
 * the current thread.
 */
package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.sysconf.SysConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * A tenant's pool is made on its first connection, from the registry keys
 * "&lt;service&gt;.database.url", ".username" and ".password" of the bound TenantContext (which
 * the registry service supplied); the platform comes from the URL ("jdbc:postgresql:..."). unwrap
 * reaches into the bound tenant's pool, e.g. its MetricsDataSource.
 */
@Slf4j
public class TenantAwareDataSource extends AbstractDataSource implements AutoCloseable {
    private final TenantContextService contextService;
    private final String serviceName;
    private final Function<DbProperties, DataSource> factory;
    private final int maxOpenConnections;
    private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

    public TenantAwareDataSource(SysConfig sysConfig, TenantContextService contextService,
                                 TenantRegistryService registryService, String serviceName,
                                 Function<DbProperties, DataSource> factory) {
        this.contextService = contextService;
        this.serviceName = serviceName;
        this.factory = factory;
        this.maxOpenConnections = sysConfig.getInt("shared.database.maxOpenConnections", 20);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return current().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return current().getConnection(username, password);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : current().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this)
                || (contextService.getOptionalTenantContext().isPresent() && current().isWrapperFor(iface));
    }

    /**
     * The pools made so far, by tenant id.
     */
    public Map<String, DataSource> getDataSources() {
        return Map.copyOf(dataSources);
    }

    /**
     * Closes the tenant's pool, if it has one; a later connection of the tenant makes a new one.
     */
    public void closeDataSource(String tenantId) {
        DataSource dataSource = dataSources.remove(tenantId);
        if (dataSource instanceof AutoCloseable closeable) {
            log.info("Closing the {} database pool of tenant {}", serviceName, tenantId);
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("Unable to close the database pool of tenant {}", tenantId, e);
            }
        }
    }

    @Override
    public void close() {
        dataSources.keySet().forEach(this::closeDataSource);
    }

    private DataSource current() throws SQLException {
        TenantContext tenant = contextService.getOptionalTenantContext()
                .orElseThrow(() -> new SQLException("No tenant is bound to the current thread"));
        return dataSources.computeIfAbsent(tenant.getId(), id -> factory.apply(dbProperties(tenant)));
    }

    private DbProperties dbProperties(TenantContext tenant) {
        String prefix = serviceName + ".database.";
        String url = tenant.getProperty(prefix + "url");
        log.info("Creating the {} database pool of tenant {}", serviceName, tenant.getId());
        return new DbProperties(DbType.parse(url.split(":")[1]), null, url, tenant.getProperty(prefix + "username"),
                tenant.getProperty(prefix + "password"), null, null, serviceName) {
            @Override
            protected int getDefaultMaxActiveConnections() {
                return maxOpenConnections;
            }
        };
    }
}
