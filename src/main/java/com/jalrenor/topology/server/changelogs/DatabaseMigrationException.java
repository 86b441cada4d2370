/*
 * Unchecked wrapper that the startup migration executors throw when migration fails.
 */
package com.jalrenor.topology.server.changelogs;

public class DatabaseMigrationException extends RuntimeException {

    public DatabaseMigrationException(Throwable cause) {
        super(cause);
    }
}
