package com.jalrenor.topology.server;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.annotation.Nonnull;

import java.util.Optional;

/**
 * Holds the tenant for the current work. TopologyAsyncExecutor reads the tenant on submit and
 * passes its id to ClosableContext on the worker thread.
 */
public interface TenantContextService {

    /**
     * Gets the current {@link TenantContext} available in the context.
     *
     * @return the current tenant context, if one is set
     */
    @Nonnull
    Optional<TenantContext> getTenantContext();

    void setTenantContext(@Nonnull String tenantId);

    void clearTenantContext();

    void execute(Runnable runnable);

    boolean isReady();
}
