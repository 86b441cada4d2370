/*
 * Blocks until the master key can be read from the system configuration, allowing up to the
 * configured bootstrap key read timeout.
 */
package com.jalrenor.topology.server.singletenant;

import com.jalrenor.sysconf.SysConfig;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.security.common.KeyUtils;

@Slf4j
@UtilityClass
public class SingleTenantMasterKeyInitializer {

    public static void init(SysConfig sysConfig) {
        log.debug("Waiting for master key");
        try {
            KeyUtils.waitForKey("MasterKey", sysConfig.helper().getBootstrapKeyReadTimeoutMs(), () -> sysConfig.helper().getMasterKey());
            log.debug("Master key found");
        } catch (IllegalStateException e) {
            log.warn("Error resolving the master key. Check that Access started successfully and verify the database configuration. https://docs.example/help/database-configuration");
            throw e;
        }
    }
}
