package com.jalrenor.topology.environment;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

/**
 * Discovery of multi-tenant services from the pods of the server's namespace, under
 * topology.multiTenant.k8s.
 */
@Value
@Builder
public class KubernetesServiceFetcherConfiguration {
    boolean enabled;
    Duration cacheTimeout;
    Duration clientTimeout;
}
