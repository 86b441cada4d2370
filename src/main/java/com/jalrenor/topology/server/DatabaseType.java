/*
 * Maps lowercase configuration strings to supported database kinds; `of` finds one by exact,
 * case-sensitive match, and `getName` returns that string rather than the constant's `name()`.
 */
package com.jalrenor.topology.server;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum DatabaseType {
    DERBY("derby"),
    POSTGRESQL("postgresql"),
    POSTGRESQL_PGBOUNCER("postgresql-pgbouncer"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    MSSQL("mssql"),
    ORACLE("oracle");

    private final String name;

    DatabaseType(String name) {
        this.name = name;
    }

    /**
     * A null or unknown value, such as "Postgresql", throws IllegalArgumentException.
     */
    public static DatabaseType of(String name) {
        return Arrays.stream(values()).filter(dbType -> dbType.name.equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unsupported database type: " + name));
    }
}
