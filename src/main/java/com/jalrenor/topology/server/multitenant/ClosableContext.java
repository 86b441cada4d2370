/*
 * Sets the tenant context on creation when a tenant id is given and clears it on close, for use in
 * try-with-resources.
 */
package com.jalrenor.topology.server.multitenant;

import com.jalrenor.topology.server.TenantContextService;

import jakarta.annotation.Nullable;

public record ClosableContext(TenantContextService tenantContextService) implements AutoCloseable {
    public ClosableContext(TenantContextService tenantContextService, @Nullable String tenantId) {
        this(tenantContextService);
        // With a null id nothing is set, but close() still clears whatever context is present.
        if (tenantId != null) {
            this.tenantContextService.setTenantContext(tenantId);
        }
    }

    @Override
    public void close() {
        tenantContextService.clearTenantContext();
    }
}
