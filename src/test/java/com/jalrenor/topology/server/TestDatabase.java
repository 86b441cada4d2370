/*
 * Creates an empty, uniquely named database for one test and hands out its settings as fields, as
 * DbProperties or as system.yaml lines; close drops it. For the server types, CREATE and DROP run
 * over a separate admin URL as a superuser with no password. Derby has no admin URL, so its
 * database comes from the ";create=true" URL on the first connection, and both admin statements do
 * nothing.
 */
package com.jalrenor.topology.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;

/**
 * A new empty database of a type: Derby in a temporary directory, or one made on the machine's
 * PostgreSQL or MariaDB server ("mysql" is the MariaDB server through the MySQL driver) and dropped
 * on close.
 */
public record TestDatabase(DbType type, String driver, String url, String username, String adminUrl, String name)
        implements AutoCloseable {

    public static TestDatabase create(String type) throws Exception {
        // The suffix is nanoTime in hex, so a nanoTime of 255 gives "topo_i10_ff", which is a
        // valid unquoted identifier.
        String name = "topo_i10_" + Long.toHexString(System.nanoTime());
        TestDatabase db = switch (type) {
            // Derby needs no driver, username or admin URL; its database lives in a new temporary
            // directory.
            case "derby" -> new TestDatabase(DbType.DERBY, null,
                    "jdbc:derby:" + Files.createTempDirectory("derby").resolve(name) + ";create=true", null, null, name);
            // The admin URL opens the postgres database, because the new database does not exist
            // yet when CREATE DATABASE runs.
            case "postgresql" -> new TestDatabase(DbType.POSTGRESQL, "org.postgresql.Driver",
                    "jdbc:postgresql://127.0.0.1:5432/" + name, "postgres", "jdbc:postgresql://127.0.0.1:5432/postgres", name);
            // The MariaDB admin URL names no database, since CREATE and DROP need none.
            case "mariadb" -> new TestDatabase(DbType.MARIADB, "org.mariadb.jdbc.Driver",
                    "jdbc:mariadb://127.0.0.1:3306/" + name, "root", "jdbc:mariadb://127.0.0.1:3306/", name);
            // The server is reached through the MySQL driver, while admin statements reuse the
            // MariaDB URL on the same port.
            case "mysql" -> new TestDatabase(DbType.MYSQL, "com.mysql.cj.jdbc.Driver",
                    "jdbc:mysql://127.0.0.1:3306/" + name, "root", "jdbc:mariadb://127.0.0.1:3306/", name);
            // Any other type string throws, and the message carries that string.
            default -> throw new IllegalArgumentException(type);
        };
        // Runs against the admin URL, so for Derby nothing happens here.
        db.admin("CREATE DATABASE " + name);
        return db;
    }

    public DbProperties dbProperties() throws Exception {
        Path log = Files.createTempFile("derby", ".log");
        // Each call makes a new temporary log file and passes its path into the properties.
        return new DbProperties(type, driver, url, username, null, null, log.toString(), "test");
    }

    /**
     * The system.yaml lines that select this database.
     */
    public String systemYaml() {
        // The type is lowercased, so DbType.POSTGRESQL gives "shared.database.type: postgresql".
        return "shared.database.type: " + type.name().toLowerCase() + "\nshared.database.driver: " + driver
                + "\nshared.database.url: " + url + "\nshared.database.username: " + username + "\n";
    }

    @Override
    public void close() throws SQLException {
        // For PostgreSQL, WITH (FORCE) ends sessions still connected to the database; without it,
        // DROP fails while any session remains.
        admin("DROP DATABASE " + name + (type == DbType.POSTGRESQL ? " WITH (FORCE)" : ""));
    }

    private void admin(String sql) throws SQLException {
        if (adminUrl != null) {
            // Each admin statement opens its own connection and closes it afterwards.
            try (Connection connection = DriverManager.getConnection(adminUrl, username, null)) {
                connection.createStatement().execute(sql);
            }
        }
    }
}
