/*
 * Stand-in for the multi-tenant infrastructure library: one tenant as the tenant registry describes it.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;
import java.util.TreeMap;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * The registry's key-values of a tenant, e.g. "topology.database.url" or "services.x.enabled".
 */
@Value
@Builder
public class TenantContext {
    public static final String SERVICES_PREFIX = "services.";

    String id;
    String joinKey;
    @Singular
    Map<String, String> properties;

    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * The "services.*" entries, keys kept whole.
     */
    public Map<String, String> getServicesProperties() {
        Map<String, String> services = new TreeMap<>();
        properties.forEach((key, value) -> {
            if (key.startsWith(SERVICES_PREFIX)) {
                services.put(key, value);
            }
        });
        return services;
    }
}
