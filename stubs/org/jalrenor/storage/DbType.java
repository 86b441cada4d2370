/*
 * Stand-in for the storage library's DbType: the database platforms it supports.
 */
package org.jalrenor.storage;

public enum DbType {
    DERBY, POSTGRESQL, MYSQL, MARIADB, MSSQL, ORACLE;

    /**
     * The lowercase system.yaml name, e.g. "postgresql"; "postgresql-pgbouncer" is PostgreSQL too.
     */
    public static DbType parse(String name) {
        return valueOf(name.trim().toUpperCase().replace("-PGBOUNCER", ""));
    }
}
