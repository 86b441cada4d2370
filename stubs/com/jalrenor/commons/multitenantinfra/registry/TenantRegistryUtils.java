/*
 * Stand-in for the multi-tenant infrastructure library: registry keys a service needs of a tenant.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TenantRegistryUtils {

    /**
     * The keys of a tenant's own database for a service, e.g. "topology.database.url".
     */
    public static List<String> getDatabaseMandatoryKeys(String serviceName) {
        return List.of(serviceName + ".database.url", serviceName + ".database.username",
                serviceName + ".database.password");
    }
}
