package com.jalrenor.topology.server.topology.db;

import org.jalrenor.storage.DbType;

/**
 * Tells which database platform the repositories talk to.
 */
@FunctionalInterface
public interface DbTypeProvider {

    DbType getDbType();
}
