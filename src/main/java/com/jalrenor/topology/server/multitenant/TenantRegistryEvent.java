/*
 * Immutable Spring application event naming a tenant and whether the registry reported it added or
 * deleted.
 */
package com.jalrenor.topology.server.multitenant;

public record TenantRegistryEvent(TenantRegistryEvent.Type type, String tenantId) {
    public enum Type { ADDED, DELETED }

    public static TenantRegistryEvent added(String tenantId) {
        return new TenantRegistryEvent(Type.ADDED, tenantId);
    }

    public static TenantRegistryEvent deleted(String tenantId) {
        return new TenantRegistryEvent(Type.DELETED, tenantId);
    }
}
