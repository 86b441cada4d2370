/*
 * Unchecked error for a request or lookup that needs a tenant; the message is 'Missing tenant',
 * with ': ' and the id appended when an id is given.
 */
package com.jalrenor.topology.server.multitenant;

import jakarta.annotation.Nullable;

public class RequiredTenantException extends RuntimeException {
    private static final String MISSING_TENANT = "Missing tenant";

    public RequiredTenantException() {
        this(null, null);
    }

    public RequiredTenantException(@Nullable String tenantId, @Nullable Exception cause) {
        super(tenantId == null ? MISSING_TENANT : MISSING_TENANT + ": " + tenantId, cause);
    }
}
