package com.jalrenor.topology.server.topology.service;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.multitenant.TenantMtServiceRegistryReader;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Clock;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.jalrenor.access.common.ServiceId;

/**
 * Emits MT-shared service entries for the topology endpoint.
 *
 * <p>{@link #get()} emits one reduced entry per MT service, with a placeholder endpoint and
 * {@code "multi-tenant-service"} as the node id.
 *
 * <p>{@link #getWithMtDetails(TenantMtServiceRegistryReader.MtTenantConfig)} cross-references the
 * tenant's enabled service names with the MT services and emits one {@link ServiceNode} per MT
 * service: enriched when the service is enabled and carries a parseable {@code service_url} and
 * {@code service_path_match}, reduced otherwise. The enriched shape is synthesized from these values:
 * {@code nodeId} = {@code "cell"}, {@code instanceId} = {@code "000"},
 * {@code endpoints[0].port} = URL-parsed port,
 * {@code endpoints[0].paths[].path} = the service's {@code service_path_match}.
 * The reduced shape is identical to {@link #get()}.
 *
 * <p>The zero-arg {@link #getWithMtDetails()} overload enriches every rich service with a parseable
 * URL, without checking the tenant's enabled service names and without canary information.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class MultiTenantServiceNodesProvider {

    /**
     * Used both as the reduced entries' nodeId and as the suffix of their instanceId, so every
     * reduced entry for a tenant carries the same instanceId.
     */
    private static final String DEFAULT_NODE_ID = "multi-tenant-service";

    /**
     * Sentinel {@code nodeId} used on synthesized enriched entries.
     */
    private static final String MT_DETAILS_NODE_ID = "cell";

    /**
     * Sentinel {@code instanceId} for synthesized enriched entries.
     */
    private static final String MT_DETAILS_INSTANCE_ID = "000";

    /**
     * Read once per call, so all entries built in one call share a single created/lastUpdated
     * timestamp.
     */
    private final Clock clock;
    private final TenantContextService tenantContextService;

    /**
     * Must not return null, since callers call isEmpty() on the result. Its iteration order
     * becomes the output order, and duplicate service types are not collapsed.
     */
    protected abstract Collection<MtService> getMultiTenantServices();

    /**
     * Reduced (fast) overload. Emits one entry per MT service with a reduced
     * shape — one entry per service type, {@code instanceId = "<tenant>-multi-tenant-service"},
     * placeholder endpoint.
     */
    public List<ServiceNode> get() {
        long currentTimeMillis = clock.millis();

        Collection<MtService> multiTenantServices = getMultiTenantServices();
        // A blank tenant id counts as absent, so a whitespace-only id never reaches the
        // instanceId.
        Optional<String> optionalTenantId = tenantContextService.getTenantContext()
                .map(TenantContext::getId)
                .filter(StringUtils::isNotBlank);

        boolean mtServicesProvided = !multiTenantServices.isEmpty();
        boolean tenantIdPresent = optionalTenantId.isPresent();

        // When both the tenant id and the MT services are missing, the result is empty and nothing
        // is logged. When only one is missing, the result is still empty, but the gap is logged.
        if (!tenantIdPresent && !mtServicesProvided) {
            return List.of();
        }
        if (!mtServicesProvided || !tenantIdPresent) {
            logMissingMultiTenantConfiguration(tenantIdPresent, mtServicesProvided);
            return List.of();
        }

        // For example, tenant "acme" gives "acme-multi-tenant-service". Every reduced entry shares
        // this id, so their ServiceIds differ only by service type.
        String instanceId = optionalTenantId.get() + "-" + DEFAULT_NODE_ID;
        // Services with a null or empty type are dropped without any log.
        return multiTenantServices.stream()
                .filter(mtService -> StringUtils.isNotEmpty(mtService.serviceType()))
                .map(mtService -> {
                    // The endpoint is built with no fields set and acts only as a placeholder.
                    ServiceNode.Builder serviceNodeBuilder = ServiceNode.builder()
                            .serviceId(new ServiceId(mtService.serviceType(), instanceId))
                            .nodeId(DEFAULT_NODE_ID)
                            .state(Serviceregistry.ServiceState.HEALTHY.name())
                            .created(currentTimeMillis)
                            .endpoints(List.of(Endpoint.builder().build()))
                            .lastUpdated(currentTimeMillis);

                    // The version is left unset when the service has none.
                    mtService.versionValue().ifPresent(serviceNodeBuilder::version);
                    ServiceNode serviceNode = serviceNodeBuilder.build();
                    log.trace("Adding multi tenant service node to topology: {}", serviceNode);
                    return serviceNode;
                })
                .toList();
    }

    /**
     * Emits one entry per MT service without a per-tenant config. Rich services with a parseable
     * {@code service_url} get an enriched entry ({@code nodeId="cell"}, {@code instanceId="000"},
     * host, port and paths populated); all others get the reduced entry with a placeholder endpoint
     * and {@code nodeId="multi-tenant-service"}.
     */
    public List<ServiceNode> getWithMtDetails() {
        long currentTimeMillis = clock.millis();
        Collection<MtService> multiTenantServices = getMultiTenantServices();
        Optional<String> optionalTenantId = tenantContextService.getTenantContext()
                .map(TenantContext::getId)
                .filter(StringUtils::isNotBlank);

        boolean mtServicesProvided = !multiTenantServices.isEmpty();
        boolean tenantIdPresent = optionalTenantId.isPresent();

        if (!tenantIdPresent && !mtServicesProvided) {
            return List.of();
        }
        if (!mtServicesProvided || !tenantIdPresent) {
            logMissingMultiTenantConfiguration(tenantIdPresent, mtServicesProvided);
            return List.of();
        }

        // This is used only for services that fall back to the reduced shape. Enriched entries use
        // "000" instead.
        String reducedInstanceId = optionalTenantId.get() + "-" + DEFAULT_NODE_ID;
        return multiTenantServices.stream()
                .filter(mtService -> StringUtils.isNotEmpty(mtService.serviceType()))
                .map(mtService -> buildMtDetailsServiceNode(mtService, reducedInstanceId, currentTimeMillis))
                .toList();
    }

    /**
     * Enriched overload: emits one entry per MT service. If the service carries
     * {@code service_url} + {@code service_path_match}, its name is enabled for the tenant and its
     * URL parses, emit an enriched entry
     * ({@code instanceId="000"}, {@code nodeId="cell"}, host, port, paths and canary populated).
     * Otherwise emit a reduced entry carrying the service type with a placeholder endpoint.
     *
     * <p>Enabled service names without a rich match are reported as warnings.
     */
    public List<ServiceNode> getWithMtDetails(TenantMtServiceRegistryReader.MtTenantConfig cfg) {
        long currentTimeMillis = clock.millis();
        Collection<MtService> multiTenantServices = getMultiTenantServices();
        Optional<String> optionalTenantId = tenantContextService.getTenantContext()
                .map(TenantContext::getId)
                .filter(StringUtils::isNotBlank);

        // Unlike the other overloads, an empty MT service list does not return early here. The
        // stream yields no nodes, but warnRegistryGaps still runs and reports every enabled name
        // as unmatched.
        if (optionalTenantId.isEmpty()) {
            logMissingMultiTenantConfiguration(false, !multiTenantServices.isEmpty());
            return List.of();
        }

        String reducedInstanceId = optionalTenantId.get() + "-" + DEFAULT_NODE_ID;

        // Track which enabled service names actually got a rich enrichment and which were
        // declared by any MT service. Drained below for warn logs.
        Set<String> matchedRichNames = new HashSet<>();
        // This also collects names from non-rich services and from services whose empty type gets
        // them filtered out below. A name seen only on such a service gets the "missing
        // service_url" warning.
        Set<String> observedNames = new HashSet<>();
        for (MtService ms : multiTenantServices) {
            if (ms.serviceName() != null) {
                observedNames.add(ms.serviceName());
            }
        }

        // The map step adds to matchedRichNames as a side effect. This relies on a sequential
        // stream that toList() fully drains before warnRegistryGaps reads the set.
        List<ServiceNode> nodes = multiTenantServices.stream()
                .filter(mtService -> StringUtils.isNotEmpty(mtService.serviceType()))
                .map(mtService -> {
                    // isRich() guarantees a non-null serviceName. The name is counted as matched
                    // even if its URL then fails to parse, so that case gets only the unparseable
                    // warning below, not a registry-gap warning.
                    if (mtService.isRich() && cfg.enabledServiceNames().contains(mtService.serviceName())) {
                        matchedRichNames.add(mtService.serviceName());
                        Optional<MtServiceUrlParser.Parsed> parsed = MtServiceUrlParser.parse(mtService.serviceUrl());
                        if (parsed.isEmpty()) {
                            log.warn("MT enrichment gap: tenant={} serviceName={} — service_url is unparseable, "
                                            + "falling back to reduced entry. serviceUrl={}",
                                    cfg.tenantId(), mtService.serviceName(), mtService.serviceUrl());
                        }
                        if (parsed.isPresent()) {
                            MtServiceUrlParser.Parsed url = parsed.get();
                            List<EndpointPath> paths = mtService.pathMatches().stream()
                                    .map(p -> EndpointPath.builder().path(p).build())
                                    .toList();
                            // Every enriched entry uses the same "000" instanceId, so two rich
                            // services with the same type produce equal ServiceIds.
                            ServiceNode.Builder builder = ServiceNode.builder()
                                    .serviceId(new ServiceId(mtService.serviceType(), MT_DETAILS_INSTANCE_ID))
                                    .nodeId(MT_DETAILS_NODE_ID)
                                    .ip(url.host())
                                    .endpoints(List.of(Endpoint.builder()
                                            .port(url.port())
                                            .secure(url.secure())
                                            .paths(paths)
                                            .build()))
                                    .multiTenantServiceName(mtService.serviceName())
                                    .canary(cfg.canaryByServiceName().get(mtService.serviceName()))
                                    .state(Serviceregistry.ServiceState.HEALTHY.name())
                                    .created(currentTimeMillis)
                                    .lastUpdated(currentTimeMillis);
                            mtService.versionValue().ifPresent(builder::version);
                            return builder.build();
                        }
                    }
                    // Reduced fallback entry for this service type.
                    ServiceNode.Builder builder = ServiceNode.builder()
                            .serviceId(new ServiceId(mtService.serviceType(), reducedInstanceId))
                            .nodeId(DEFAULT_NODE_ID)
                            .state(Serviceregistry.ServiceState.HEALTHY.name())
                            .created(currentTimeMillis)
                            .endpoints(List.of(Endpoint.builder().build()))
                            .lastUpdated(currentTimeMillis);
                    mtService.versionValue().ifPresent(builder::version);
                    return builder.build();
                })
                .toList();

        // This must run after the node list is collected, because it depends on matchedRichNames
        // being complete.
        warnRegistryGaps(cfg, matchedRichNames, observedNames);
        return nodes;
    }

    /**
     * For each enabled service name with no rich MT service match, emit a one-line warn:
     * either the service name was declared without {@code service_url} and/or
     * {@code service_path_match}, or no pod declared that service name at all.
     * Called once at the end of {@link #getWithMtDetails(TenantMtServiceRegistryReader.MtTenantConfig)}.
     */
    private void warnRegistryGaps(TenantMtServiceRegistryReader.MtTenantConfig cfg,
                                  Set<String> matchedRichNames,
                                  Set<String> observedNames) {
        // Each enabled name yields at most one warning. Names that were matched, including those
        // with an unparseable URL, are skipped.
        for (String enabledName : cfg.enabledServiceNames()) {
            if (matchedRichNames.contains(enabledName)) {
                continue;
            }
            if (observedNames.contains(enabledName)) {
                log.warn("MT enrichment gap: tenant={} serviceName={} — pod declared service_name but is missing "
                                + "service_url and/or service_path_match", cfg.tenantId(), enabledName);
            } else {
                log.warn("MT enrichment gap: tenant={} serviceName={} — no pod matched this service name "
                        + "(pod absent or jfrog.io/service_name annotation missing)", cfg.tenantId(), enabledName);
            }
        }
    }

    /**
     * This is the zero-arg path. Any rich service is enriched regardless of tenant enablement, and
     * no canary is set.
     */
    private ServiceNode buildMtDetailsServiceNode(MtService mtService, String reducedInstanceId,
                                                  long currentTimeMillis) {
        if (mtService.isRich()) {
            Optional<MtServiceUrlParser.Parsed> parsed = MtServiceUrlParser.parse(mtService.serviceUrl());
            if (parsed.isEmpty()) {
                log.warn("MT enrichment gap: serviceName={} — service_url is unparseable, "
                                + "falling back to reduced entry. serviceUrl={}",
                        mtService.serviceName(), mtService.serviceUrl());
            }
            if (parsed.isPresent()) {
                MtServiceUrlParser.Parsed url = parsed.get();
                // pathMatches is non-null here because isRich() checked it. An empty list gives an
                // endpoint with no paths.
                List<EndpointPath> paths = mtService.pathMatches().stream()
                        .map(p -> EndpointPath.builder().path(p).build())
                        .toList();
                ServiceNode.Builder builder = ServiceNode.builder()
                        .serviceId(new ServiceId(mtService.serviceType(), MT_DETAILS_INSTANCE_ID))
                        .nodeId(MT_DETAILS_NODE_ID)
                        .ip(url.host())
                        .endpoints(List.of(Endpoint.builder()
                                .port(url.port())
                                .secure(url.secure())
                                .paths(paths)
                                .build()))
                        .multiTenantServiceName(mtService.serviceName())
                        .state(Serviceregistry.ServiceState.HEALTHY.name())
                        .created(currentTimeMillis)
                        .lastUpdated(currentTimeMillis);
                mtService.versionValue().ifPresent(builder::version);
                return builder.build();
            }
        }

        ServiceNode.Builder builder = ServiceNode.builder()
                .serviceId(new ServiceId(mtService.serviceType(), reducedInstanceId))
                .nodeId(DEFAULT_NODE_ID)
                .state(Serviceregistry.ServiceState.HEALTHY.name())
                .created(currentTimeMillis)
                .endpoints(List.of(Endpoint.builder().build()))
                .lastUpdated(currentTimeMillis);
        mtService.versionValue().ifPresent(builder::version);
        return builder.build();
    }

    /**
     * If both flags are false, nothing is logged. A tenant without services is only debug-level,
     * while services without a tenant id are a warning.
     */
    private void logMissingMultiTenantConfiguration(boolean tenantIdProvided, boolean mtServicesProvided) {
        if (tenantIdProvided && !mtServicesProvided) {
            log.debug("Skipping MT services because tenantId was provided but multiTenant service types are empty.");
        }
        if (mtServicesProvided && !tenantIdProvided) {
            log.warn("Skipping MT services because multiTenant service types were provided but the tenantId is empty.");
        }
    }

    /**
     * A multi-tenant service.
     *
     * @param serviceType the service type
     * @param version     the service version; {@link ComparableVersion} supports proper sorting of versions
     * @param serviceName the pod's {@code jfrog.io/service_name} value, matched against
     *                    the tenant's enabled service names
     * @param serviceUrl  raw {@code service_url}; may be unparseable — treated as a parse gap on emit
     * @param pathMatches the pod's {@code service_path_match} values; may be empty
     */
    @Builder
    protected record MtService(String serviceType,
                               @Nullable ComparableVersion version,
                               @Nullable String serviceName,
                               @Nullable String serviceUrl,
                               @Nullable List<String> pathMatches) implements Comparable<MtService> {

        /**
         * A type-only service is never rich, so it always produces a reduced entry with no
         * version.
         */
        MtService(String serviceType) {
            this(serviceType, null, null, null, null);
        }

        MtService(String serviceType, String version) {
            this(serviceType, new ComparableVersion(version), null, null, null);
        }

        Optional<String> versionValue() {
            return Optional.ofNullable(version).map(ComparableVersion::toString);
        }

        /**
         * All three fields must be non-null. An empty path list still counts as rich, and an empty
         * URL still counts as rich but may fail to parse.
         */
        boolean isRich() {
            return serviceName != null && serviceUrl != null && pathMatches != null;
        }

        @Override
        public int compareTo(@Nonnull MtService other) {
            // Services are ordered by service type first, then by version; no version sorts first.
            return Comparator.comparing(MtService::serviceType)
                    .thenComparing(MtService::version, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .compare(this, other);
        }
    }
}
