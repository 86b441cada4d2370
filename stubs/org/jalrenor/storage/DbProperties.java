/*
 * Stand-in for the storage library's DbProperties: the database connection settings of a service,
 * read from system.yaml (shared.database.*).
 */
package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

/**
 * A Derby database without a configured URL is an embedded one created in the default home.
 */
public class DbProperties {

    private final DbType dbType;
    private final String driver;
    private final String url;
    private final String username;
    private final String password;
    private final String dbHome;
    private final String dbLog;
    private final String serviceName;

    public DbProperties(SysConfig sysConfig, String defaultDbHome, String defaultDbLog, String serviceName) {
        this(DbType.parse(sysConfig.get("shared.database.type", "derby")), sysConfig.get("shared.database.driver"),
                sysConfig.get("shared.database.url"), sysConfig.get("shared.database.username"),
                sysConfig.get("shared.database.password"), defaultDbHome, defaultDbLog, serviceName);
    }

    /**
     * Settings given directly, e.g. a tenant's database from the tenant registry. A null driver
     * leaves it to DriverManager to pick one by the URL.
     */
    public DbProperties(DbType dbType, String driver, String url, String username, String password,
                        String dbHome, String dbLog, String serviceName) {
        this.dbType = dbType;
        this.driver = driver;
        this.url = url == null && dbType == DbType.DERBY ? "jdbc:derby:" + dbHome + ";create=true" : url;
        this.username = username;
        this.password = password;
        this.dbHome = dbHome;
        this.dbLog = dbLog;
        this.serviceName = serviceName;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDbHome() {
        return dbHome;
    }

    /**
     * Where Derby writes its log.
     */
    public String getDbLog() {
        return dbLog;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Read on each call, so a subclass may base its defaults on its own fields.
     */
    public int getMaxActiveConnections() {
        return getDefaultMaxActiveConnections();
    }

    public int getMaxIdleConnections() {
        return getDefaultMaxIdleConnections();
    }

    protected int getDefaultMaxActiveConnections() {
        return 100;
    }

    protected int getDefaultMaxIdleConnections() {
        return 10;
    }
}
