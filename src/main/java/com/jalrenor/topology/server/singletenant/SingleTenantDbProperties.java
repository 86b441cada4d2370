/*
 * Builds the database properties for a single-tenant deployment from the configuration provider.
 * createDbProperties derives an absolute Derby home under the data directory and a log file under
 * the log directory. It creates that log file only when the configured type is Derby, then hands
 * both paths, the system config and the configured connection limit to the private constructor.
 * The overridden getters later supply the pool sizes: the configured limit for active connections
 * and a fixed 10 for idle ones.
 */
package com.jalrenor.topology.server.singletenant;

import com.jalrenor.sysconf.SysConfig;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.TopologyFileSystemLayout;
import com.jalrenor.topology.environment.UnprocessableConfigurationException;
import com.jalrenor.topology.server.DatabaseType;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbProperties;

@Slf4j
public class SingleTenantDbProperties extends DbProperties {

    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 10;

    private final int maxOpenConnections;

    /**
     * The super call takes the home before the log, the reverse of this constructor's parameter
     * order, so callers must pass the log path first.
     */
    private SingleTenantDbProperties(String defaultDbLog, SysConfig sysConfig, String defaultDbHome, int maxOpenConnections) {
        super(sysConfig, defaultDbHome, defaultDbLog, "topology");
        this.maxOpenConnections = maxOpenConnections;
    }

    public static DbProperties createDbProperties(ConfigurationProvider configurationProvider) {
        TopologyFileSystemLayout fileSystemLayout = configurationProvider.getTopologyFileSystemLayout();
        // Both paths are computed and passed on for every database type; only the file creation
        // below depends on Derby being selected.
        Path derbyHome = fileSystemLayout.getDataDir().resolve("derby").toAbsolutePath();
        Path derbyLog = fileSystemLayout.getLogDir().resolve("topology-derby.log");
        if (DatabaseType.DERBY.getName().equals(configurationProvider.getDbType())) {
            try {
                // A log file left from an earlier run is accepted; any other I/O failure is
                // rethrown as UnprocessableConfigurationException.
                Files.createFile(derbyLog);
            } catch (FileAlreadyExistsException e) {
                log.debug("Derby log file already exists, ignoring exception", e);
            } catch (IOException e) {
                throw new UnprocessableConfigurationException("Unable to configure derby home", e);
            }
        }
        // Stored in the instance and served by getDefaultMaxActiveConnections, so the configured
        // value replaces the base class's active-connection default.
        int maxOpenConnections = configurationProvider.getDatabaseMaxOpenConnections();
        return new SingleTenantDbProperties(derbyLog.toString(), configurationProvider.getSysConfig(), derbyHome.toString(),
                maxOpenConnections);
    }

    protected int getDefaultMaxActiveConnections() {
        return maxOpenConnections;
    }

    protected int getDefaultMaxIdleConnections() {
        return DEFAULT_MAX_IDLE_CONNECTIONS;
    }
}
