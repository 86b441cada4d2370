/*
 * Looks up a node's service versions from the Access registry and caches them per node id.
 * getVersion reads the cache. The cache's loader, getVersions, performs GET
 * /api/v1/registry/versions/{nodeId} through the current Access client, and parseResponse turns
 * the JSON body into NodeVersion records. The result is then filtered by service id. Every fetch
 * or parse failure becomes an empty list, and entries expire a configured time after being
 * written.
 */
package com.jalrenor.topology.server.accessclient;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.metrics.CacheMetricsService;
import com.jalrenor.topology.server.utils.ObjectMapperUtils;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.client.http.RestRequest;
import org.jalrenor.client.http.RestResponse;

@Slf4j
public class ServiceVersionFetcher {
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperUtils.createObjectMapper();
    private final org.jalrenor.access.client.AccessClientProvider accessClientProvider;
    /**
     * Keyed by node id; one entry holds the versions of all services on that node, so lookups for
     * several services on one node share a single fetch.
     */
    private final LoadingCache<String, List<NodeVersion>> serviceVersionCache;

    ServiceVersionFetcher(
            ConfigurationProvider configurationProvider,
            org.jalrenor.access.client.AccessClientProvider accessClientProvider,
            CacheMetricsService cacheMetricsService) {
        this.accessClientProvider = accessClientProvider;

        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder()
                .expireAfterWrite(configurationProvider.getAccessClientConfiguration().getVersionCacheExpiration());

        // Without recordStats, Guava's stats() returns all zeros, so the metrics registered below
        // report nothing while metrics are disabled.
        if (configurationProvider.getMetricsConfiguration().isEnabled()) {
            cacheBuilder.recordStats();
        }

        serviceVersionCache = cacheBuilder
                .build(CacheLoader.from(this::getVersions));
        cacheMetricsService.register("SERVICE_VERSION", serviceVersionCache::stats);
    }

    /**
     * Never throws: a non-success status or any exception yields an empty list, and that empty
     * list is cached like a real answer until the entry expires.
     */
    private List<NodeVersion> getVersions(String nodeId) {
        log.debug("Fetching versions from access for node: {}", nodeId);
        RestRequest request = RestRequest.get(String.format("/api/v1/registry/versions/%s", nodeId)).build();
        try {
            RestResponse restResponse = accessClientProvider.getAccessClient().restCall(request);
            if (!restResponse.isSuccessful()) {
                log.warn("Error fetching versions from Access: received status: {}", restResponse.getStatusCode());
                return List.of();
            }
            return parseResponse(restResponse);
        } catch (Exception e) {
            log.warn("Failed to fetch versions from Access: {}", e.getMessage());
            log.debug("Failed to fetch versions from Access", e);
            return List.of();
        }
    }

    /**
     * The body is read as a VersionResponse, and each entry of its versions list becomes a
     * NodeVersion carrying the same service id, version and revision. An IOException yields an
     * empty list, with the body logged only at debug level.
     */
    private List<NodeVersion> parseResponse(RestResponse restResponse) {
        try {
            return OBJECT_MAPPER.readValue(restResponse.getBody(), VersionResponse.class).versions()
                    .stream()
                    .map(n -> NodeVersion.builder()
                            .serviceId(n.serviceId())
                            .version(n.version())
                            .revision(n.revision())
                            .build())
                    .toList();
        } catch (IOException e) {
            log.warn("Unable to parse response from Access: {}", e.getMessage());
            log.debug("Unable to parse response from Access. Response body: {}", restResponse.getBodyAsString(), e);
            return List.of();
        }
    }

    /**
     * For example, if node n1's cached list holds entries for services a and b, getVersion("b",
     * "n1") returns the b entry and getVersion("c", "n1") returns empty. findAny may pick any one
     * entry when several share a service id.
     */
    Optional<NodeVersion> getVersion(@Nonnull String serviceId, @Nonnull String nodeId) {
        log.debug("Get version for service: {}, node: {}", serviceId, nodeId);
        try {
            Optional<NodeVersion> version = serviceVersionCache.get(nodeId).stream()
                    .filter(nodeVersion -> serviceId.equals(nodeVersion.serviceId()))
                    .findAny();
            version.ifPresentOrElse(
                    v -> log.debug("Found version {}", v),
                    () -> log.debug("No version found for service: {}, node: {}", serviceId, nodeId));
            return version;
        } catch (ExecutionException e) {
            // A failed cache load is logged with its stack trace and treated as no version.
            log.warn("Unable to get versions for node {}", nodeId, e);
            return Optional.empty();
        }
    }

    private record VersionResponse(List<VersionInfo> versions) {
        /**
         * service_id in the JSON maps to serviceId; version and revision are matched by their own
         * names.
         */
        private record VersionInfo(@JsonProperty("service_id") String serviceId,
                                   String version,
                                   String revision) {
        }
    }
}
