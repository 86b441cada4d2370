/*
 * Unchecked wrapper for a tenant registry failure that callers cannot recover from.
 */
package com.jalrenor.topology.server.multitenant;

public class TenantRegistryUnrecoverableException extends RuntimeException {
    public TenantRegistryUnrecoverableException(Throwable cause) {
        super("Tenant registry unrecoverable failure", cause);
    }
}
