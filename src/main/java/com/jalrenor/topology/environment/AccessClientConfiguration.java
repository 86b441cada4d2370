package com.jalrenor.topology.environment;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

/**
 * Settings of the Access client, under topology.accessClient in system.yaml.
 */
@Value
@Builder
public class AccessClientConfiguration {
    Duration connectionTimeout;
    Duration socketTimeout;
    int maxJoinRetries;
    long tokenVerificationResultCacheExpirySecs;
    long tokenVerificationResultCacheSize;
    /**
     * Trusts any certificate and host name of the Access server.
     */
    boolean insecure;
    long waitForAccessClientJoinMillis;
    Duration versionCacheExpiration;
    Duration providerCacheTimeout;
    /**
     * SaaS only: the Access URL that verifies server-bypass tokens; blank means none.
     */
    String serverBypassUrl;
    int serverBypassMaxJoinRetries;
}
