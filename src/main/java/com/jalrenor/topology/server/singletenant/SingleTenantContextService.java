/*
 * Tenant-context service for single-tenant deployments. There is never a tenant context, so
 * setting and clearing do nothing, and tasks run directly on the calling thread. Readiness reduces
 * to whether a database connection can be obtained and validated.
 */
package com.jalrenor.topology.server.singletenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.server.TenantContextService;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class SingleTenantContextService implements TenantContextService {

    private final DataSource dataSource;

    @Nonnull
    @Override
    public Optional<TenantContext> getTenantContext() {
        return Optional.empty();
    }

    @Override
    public void setTenantContext(@Nonnull String tenantId) {
        log.warn("Ignoring tenant ID context in single-tenant deployment mode");
    }

    @Override
    public void clearTenantContext() {
        // ignore - nothing to clear
    }

    /**
     * Runs the task synchronously; any Exception it throws is logged with the task's class name
     * and swallowed, so the caller never sees it, while Errors still propagate.
     */
    @Override
    public void execute(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            log.warn("Exception occurred while executing task {}", runnable.getClass().getName(), e);
        }
    }

    @Override
    public boolean isReady() {
        // for single-tenant, we just check that we can establish a connection to the database
        log.debug("Checking database health.");
        // Try-with-resources closes the probe connection after the check. isValid(1) waits at most
        // one second, and a SQLException from either call yields false.
        try (Connection connection = dataSource.getConnection()) {
            log.debug("Database health check successful");
            return connection.isValid(1);
        } catch (SQLException e) {
            log.warn("Database health check failed: {} ", e.getMessage(), e);
            return false;
        }
    }
}
