/*
 * Stand-in for the storage library's migration utilities: how a database migration ended.
 */
package org.jalrenor.storage.util.migration;

public enum MigrationStatus {
    SUCCESSFUL,
    FAILED
}
