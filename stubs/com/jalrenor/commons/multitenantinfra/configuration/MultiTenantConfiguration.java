/*
 * Stand-in for the multi-tenant infrastructure library: the multi-tenant settings of a service.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

public interface MultiTenantConfiguration {

    boolean getEnabled();

    String getCellId();

    String getKeyPrefix();

    TenantRegistryClientConfiguration getTenantRegistryClientConfiguration();

    /**
     * The tenant that sees every multi-tenant service and no stored nodes; null when none is set.
     */
    String getMetaTenantId();
}
