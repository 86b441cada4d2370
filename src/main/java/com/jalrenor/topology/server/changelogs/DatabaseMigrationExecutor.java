/*
 * Contract for running the database schema migrations once at server startup.
 */
package com.jalrenor.topology.server.changelogs;

public interface DatabaseMigrationExecutor {

    void executeOnStartup();
}
