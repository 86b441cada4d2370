/*
 * Turns SysConfig lookups into typed settings and grouped immutable configuration objects for the
 * rest of the service. The constructor creates the SysConfig and the file-system layout once;
 * every other getter queries SysConfig on each call rather than caching what it read, so grouped
 * getters build a fresh object each time. Grouped getters share one key prefix per group and turn
 * numbers into Durations or integer sets through the private seconds and integers helpers. Version
 * and revision come from a classpath resource that is loaded once, when the class initialises.
 */
package com.jalrenor.topology.environment;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The service's settings, read from the product home's var/etc/system.yaml through SysConfig. Every
 * setting has a default, so a home without system.yaml starts.
 */
@Slf4j
public class ConfigurationProvider {
    /**
     * Filled during static initialisation; when the resource is missing or unreadable it stays
     * empty and version and revision read "unknown".
     */
    private static final Properties BUILD_INFO = loadBuildInfo();

    @Getter
    private final SysConfig sysConfig;
    /**
     * Multi-tenant mode only: the library's tenant context, so the join key is the current tenant's.
     */
    private final TenantContextService tenantContextService;
    /**
     * Fixed in the constructor, so the log folder does not follow a later change of
     * topology.logDir.
     */
    @Getter
    private final TopologyFileSystemLayout topologyFileSystemLayout;

    /**
     * With no tenant context service, getJoinKey always falls back to shared.security.joinKey.
     */
    public ConfigurationProvider() {
        this(null);
    }

    public ConfigurationProvider(TenantContextService tenantContextService) {
        this.sysConfig = new SysConfig();
        this.tenantContextService = tenantContextService;
        Path homeDir = sysConfig.getHomeDir();
        Path logDir = Path.of(sysConfig.get("topology.logDir", homeDir.resolve("var").resolve("log").toString()));
        // The log folder defaults to <home>/var/log; a relative topology.logDir is made absolute
        // against the process working directory by toAbsolutePath.
        this.topologyFileSystemLayout = new TopologyFileSystemLayout(homeDir, logDir.toAbsolutePath());
    }

    /**
     * The build resource supplies this key; "unknown" is returned when the key or the whole
     * resource is absent.
     */
    public String getVersion() {
        return BUILD_INFO.getProperty("version", "unknown");
    }

    public String getRevision() {
        return BUILD_INFO.getProperty("revision", "unknown");
    }

    public boolean isSaas() {
        return sysConfig.getBoolean("topology.saas", false);
    }

    public boolean isMultitenantEnabled() {
        return sysConfig.getBoolean("shared.multiTenant.enabled", false);
    }

    public boolean isSingletenantEnabled() {
        // Exactly the negation of shared.multiTenant.enabled, so one and only one of the two modes
        // is on.
        return !isMultitenantEnabled();
    }

    public String getNodeId() {
        String nodeId = sysConfig.get("shared.node.id");
        // A null or blank shared.node.id falls back to the local host name, and to "localhost"
        // when the local host cannot be resolved.
        if (nodeId != null && !nodeId.isBlank()) {
            return nodeId;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public int getHttpPort() {
        return sysConfig.getInt("topology.port", 8044);
    }

    public String getTopologyContextPath() {
        return sysConfig.get("topology.contextPath", "/topology");
    }

    public int getGrpcPort() {
        return sysConfig.getInt("topology.grpc.port", 8045);
    }

    public int getGrpcMaxInboundMetadataSize() {
        return sysConfig.getInt("topology.grpc.maxInboundMetadataSize", 8192);
    }

    /**
     * Tomcat properties, one key=value or key:value a line, e.g. "max-threads=200".
     */
    public String getTomcatConfig() {
        return sysConfig.get("topology.tomcat.config", "");
    }

    public boolean exposeApplicationHeaders() {
        return sysConfig.getBoolean("topology.exposeApplicationHeaders", false);
    }

    /**
     * The current tenant's join key in multi-tenant mode, else shared.security.joinKey.
     */
    public String getJoinKey() {
        // Resolved on every call: the bound tenant's key wins when a tenant context service is set
        // and a context is bound; with no service, no bound context or a null tenant key,
        // shared.security.joinKey is read, without a default.
        return Optional.ofNullable(tenantContextService)
                .flatMap(TenantContextService::getOptionalTenantContext)
                .map(TenantContext::getJoinKey)
                .orElseGet(() -> sysConfig.get("shared.security.joinKey"));
    }

    public String getAccessUrl() {
        return sysConfig.get("shared.access.url", "http://localhost:8040/access");
    }

    public String getRouterGrpcTarget() {
        return sysConfig.get("shared.router.grpcTarget", "localhost:8047");
    }

    public String getDbType() {
        return sysConfig.get("shared.database.type", "derby");
    }

    public int getDatabaseMaxOpenConnections() {
        return sysConfig.getInt("shared.database.maxOpenConnections", 20);
    }

    public int getDatabaseTimeoutSeconds() {
        // This key sits under topology.database, unlike the shared.database keys beside it.
        return sysConfig.getInt("topology.database.queryTimeoutSecs", 30);
    }

    public int getMultitenantParallelMigrationsCount() {
        return sysConfig.getInt("topology.multiTenant.parallelMigrations", 4);
    }

    public List<String> getMultiTenantServiceTypes() {
        return sysConfig.getList("topology.multiTenant.serviceTypes");
    }

    public Duration getTopologyCleanupStaleNodeInitialDelay() {
        // The three stale-node cleanup durations default to 60 s, 60 s and 600 s.
        return seconds("topology.cleanup.initialDelaySecs", 60);
    }

    public Duration getTopologyCleanupStaleNodeInterval() {
        return seconds("topology.cleanup.intervalSecs", 60);
    }

    public Duration getTopologyCleanupStaleNodeThreshold() {
        return seconds("topology.cleanup.staleNodeThresholdSecs", 600);
    }

    public AccessClientConfiguration getAccessClientConfiguration() {
        // Millisecond keys go through Duration.ofMillis and second keys through seconds(); for
        // example connectionTimeoutMillis 5000 becomes a 5 s Duration and
        // versionCacheExpirationSecs 300 becomes 5 min. The cache expiry, cache size and join-wait
        // values stay raw longs.
        String prefix = "topology.accessClient.";
        return AccessClientConfiguration.builder()
                .connectionTimeout(Duration.ofMillis(sysConfig.getLong(prefix + "connectionTimeoutMillis", 5000)))
                .socketTimeout(Duration.ofMillis(sysConfig.getLong(prefix + "socketTimeoutMillis", 15000)))
                .maxJoinRetries(sysConfig.getInt(prefix + "maxJoinRetries", 3))
                .tokenVerificationResultCacheExpirySecs(sysConfig.getLong(prefix + "tokenVerificationCacheExpirySecs", 60))
                .tokenVerificationResultCacheSize(sysConfig.getLong(prefix + "tokenVerificationCacheSize", 1000))
                .insecure(sysConfig.getBoolean(prefix + "insecure", false))
                .waitForAccessClientJoinMillis(sysConfig.getLong(prefix + "waitForJoinMillis", 10000))
                .versionCacheExpiration(seconds(prefix + "versionCacheExpirationSecs", 300))
                .providerCacheTimeout(seconds(prefix + "providerCacheTimeoutSecs", 3600))
                .serverBypassUrl(sysConfig.get(prefix + "serverBypassUrl", ""))
                .serverBypassMaxJoinRetries(sysConfig.getInt(prefix + "serverBypassMaxJoinRetries", 3))
                .build();
    }

    public MetricsConfiguration getMetricsConfiguration() {
        String prefix = "topology.metrics.";
        // Each call builds a new object, so metrics settings are re-read every time; homeDir is
        // the home path rendered as a string.
        return MetricsConfiguration.builder()
                .enabled(sysConfig.getBoolean(prefix + "enabled", false))
                .logPeriodically(sysConfig.getBoolean(prefix + "logPeriodically", false))
                .interval(seconds(prefix + "intervalSecs", 60))
                .exclusions(sysConfig.getList(prefix + "exclusions"))
                .homeDir(sysConfig.getHomeDir().toString())
                .numberOfServicesCacheTimeoutDuration(seconds(prefix + "serviceCountCacheTimeoutSecs", 300))
                .build();
    }

    public HealthCheckConfiguration getHealthCheckConfiguration() {
        String prefix = "topology.healthCheck.";
        // Defaults: first check after 5 s, then every 10 s, with the tenant cache expiring after
        // 30 s.
        return HealthCheckConfiguration.builder()
                .healthcheckInitialDelay(seconds(prefix + "initialDelaySecs", 5))
                .healthcheckInterval(seconds(prefix + "intervalSecs", 10))
                .healthCheckTenantCacheExpiration(seconds(prefix + "tenantCacheExpirationSecs", 30))
                .build();
    }

    public RequestLogConfiguration getRequestLogConfiguration() {
        String prefix = "topology.requestLog.";
        // Path lists are copied into sets, so repeated paths collapse into one entry. Status-code
        // lists go through integers(), where a non-numeric entry throws NumberFormatException and
        // no configuration is built. Both duration thresholds default to 0 ms.
        return RequestLogConfiguration.builder()
                .enabled(sysConfig.getBoolean(prefix + "filter.enabled", false))
                .httpPathFilter(new HashSet<>(sysConfig.getList(prefix + "http.paths")))
                .httpIgnoreStatusCodes(integers(prefix + "http.statusCodes"))
                .httpIgnoreDurationThresholdMillis(sysConfig.getInt(prefix + "http.durationThresholdMillis", 0))
                .grpcPathFilter(new HashSet<>(sysConfig.getList(prefix + "grpc.paths")))
                .grpcIgnoreStatusCodes(integers(prefix + "grpc.statusCodes"))
                .grpcIgnoreDurationThresholdMillis(sysConfig.getInt(prefix + "grpc.durationThresholdMillis", 0))
                .build();
    }

    public KubernetesServiceFetcherConfiguration getK8sConfiguration() {
        String prefix = "topology.multiTenant.k8s.";
        // Defaults: discovery off, a 60 s cache timeout and a 10 s client timeout.
        return KubernetesServiceFetcherConfiguration.builder()
                .enabled(sysConfig.getBoolean(prefix + "enabled", false))
                .cacheTimeout(seconds(prefix + "cacheTimeoutSecs", 60))
                .clientTimeout(seconds(prefix + "clientTimeoutSecs", 10))
                .build();
    }

    public DatabaseMigrationRetryConfiguration getDatabaseMigrationConfiguration() {
        String prefix = "topology.database.migrationRetry.";
        // Backoff is read as a string and parsed with Double.parseDouble, so "1.5" works, while a
        // non-numeric value throws NumberFormatException. Defaults: 10 s initial delay, backoff 2,
        // 600 s maximum interval.
        return DatabaseMigrationRetryConfiguration.builder()
                .databaseRetryIntervalInitialDelay(seconds(prefix + "initialDelaySecs", 10))
                .databaseRetryIntervalBackoff(Double.parseDouble(sysConfig.get(prefix + "backoff", "2")))
                .databaseMaxRetryIntervalDuration(seconds(prefix + "maxIntervalSecs", 600))
                .build();
    }

    /**
     * The settings that shape this run, without keys or passwords.
     */
    public String getPrintableConfig() {
        // Calls the live getters, so getNodeId may do a host-name lookup, and the metrics flag
        // comes from a freshly built MetricsConfiguration.
        return String.format("Topology configuration: home=%s, multiTenant=%s, saas=%s, nodeId=%s, httpPort=%d, "
                        + "contextPath=%s, grpcPort=%d, database=%s, accessUrl=%s, logDir=%s, metrics=%s",
                sysConfig.getHomeDir(), isMultitenantEnabled(), isSaas(), getNodeId(), getHttpPort(),
                getTopologyContextPath(), getGrpcPort(), getDbType(), getAccessUrl(),
                topologyFileSystemLayout.getLogDir(), getMetricsConfiguration().isEnabled());
    }

    /**
     * Reads a whole number of seconds; for example an absent key with default 60 gives
     * Duration.ofSeconds(60), printed as PT1M.
     */
    private Duration seconds(String key, long defaultSeconds) {
        return Duration.ofSeconds(sysConfig.getLong(key, defaultSeconds));
    }

    private Set<Integer> integers(String key) {
        // Parses each list entry with Integer.valueOf into a set, so entries "404" and "404"
        // collapse to {404}; a non-numeric entry throws NumberFormatException out of the caller.
        return sysConfig.getList(key).stream().map(Integer::valueOf).collect(Collectors.toSet());
    }

    /**
     * Never lets an IOException escape static initialisation: a read failure is only logged as a
     * warning, and the Properties are returned as loaded so far.
     */
    private static Properties loadBuildInfo() {
        Properties properties = new Properties();
        try (InputStream in = ConfigurationProvider.class.getResourceAsStream("/topology.properties")) {
            // getResourceAsStream returns null when the resource is absent, and try-with-resources
            // skips closing a null resource, so that case returns the empty Properties.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            log.warn("Unable to read the build information: {}", e.getMessage());
        }
        return properties;
    }
}
