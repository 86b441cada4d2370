/*
 * Stand-in for the multi-tenant infrastructure library: where the tenant registry is and how
 * often it is polled.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TenantRegistryClientConfiguration {
    /**
     * Base URL of the registry, e.g. http://localhost:8049.
     */
    String url;
    Duration pollInterval;
    Duration cacheExpiration;
}
