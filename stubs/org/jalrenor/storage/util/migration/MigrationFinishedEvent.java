/*
 * Stand-in for the storage library's migration utilities: the result of one database migration.
 */
package org.jalrenor.storage.util.migration;

/**
 * One per migrated tenant; the tenant id is null for a single-tenant database.
 */
public record MigrationFinishedEvent(String tenantId, MigrationStatus status) {
}
