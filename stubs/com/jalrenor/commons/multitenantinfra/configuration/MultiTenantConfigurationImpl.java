/*
 * Stand-in for the multi-tenant infrastructure library: multi-tenant settings read from system.yaml.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

import java.time.Duration;

/**
 * Reads the shared.multiTenant.* keys of system.yaml once. They are shared by every service, so
 * the service name selects nothing here.
 */
public class MultiTenantConfigurationImpl implements MultiTenantConfiguration {
    private static final String PREFIX = "shared.multiTenant.";
    private static final String REGISTRY_PREFIX = PREFIX + "tenantRegistry.";

    private final boolean enabled;
    private final String cellId;
    private final String keyPrefix;
    private final String metaTenantId;
    private final TenantRegistryClientConfiguration tenantRegistryClientConfiguration;

    public MultiTenantConfigurationImpl(SysConfig sysConfig, String serviceName) {
        enabled = sysConfig.getBoolean(PREFIX + "enabled", false);
        cellId = sysConfig.get(PREFIX + "cellId");
        keyPrefix = sysConfig.get(PREFIX + "keyPrefix");
        metaTenantId = sysConfig.get(PREFIX + "metaTenantId");
        // The registry runs beside the service unless system.yaml points elsewhere
        tenantRegistryClientConfiguration = TenantRegistryClientConfiguration.builder()
                .url(sysConfig.get(REGISTRY_PREFIX + "url", "http://localhost:8049"))
                .pollInterval(Duration.ofSeconds(sysConfig.getLong(REGISTRY_PREFIX + "pollIntervalSecs", 10)))
                .cacheExpiration(Duration.ofSeconds(sysConfig.getLong(REGISTRY_PREFIX + "cacheExpirationSecs", 60)))
                .build();
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public String getCellId() {
        return cellId;
    }

    @Override
    public String getKeyPrefix() {
        return keyPrefix;
    }

    @Override
    public TenantRegistryClientConfiguration getTenantRegistryClientConfiguration() {
        return tenantRegistryClientConfiguration;
    }

    @Override
    public String getMetaTenantId() {
        return metaTenantId;
    }
}
