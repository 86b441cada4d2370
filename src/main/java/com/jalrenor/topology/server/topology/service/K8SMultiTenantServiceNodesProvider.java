/*
 * Reads MT service descriptions from the annotations of pods in the configured namespace and keeps
 * the latest result in an atomic cache. The inherited node-building getters read that cache
 * through getMultiTenantServices. The constructor loads the cache once synchronously and then
 * schedules a refresh every cache-timeout; a failed refresh keeps the previous value. While no
 * load has ever succeeded, getMultiTenantServices throws a private exception, and the public
 * getters catch it and return the fallback provider's answer. Pods with the same service type
 * collapse into one entry.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.KubernetesServiceFetcherConfiguration;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.multitenant.TenantMtServiceRegistryReader;
import com.jalrenor.topology.server.topology.model.ServiceNode;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.util.ClientBuilder;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.springframework.scheduling.TaskScheduler;

/**
 * This class is responsible for fetching the services (including their version) from a Kubernetes cluster and its appropriate {@link ServiceNode}s.
 * It fetches services once on start and then schedules fetching them on a schedule.
 */
@Slf4j
public class K8SMultiTenantServiceNodesProvider extends MultiTenantServiceNodesProvider {

    /**
     * Both this annotation and the version annotation must be non-empty, or the pod yields no
     * MtService.
     */
    private static final String SERVICE_TYPE_KEY = "jfrog.io/service_type";
    private static final String VERSION_KEY = "jfrog.io/app_version";
    // Optional annotations for Reduced-Mode entry. When present, the K8s path emits a full entry
    // with direct connection details instead of a reduced entry.
    private static final String SERVICE_NAME_KEY = "jfrog.io/service_name";
    private static final String SERVICE_URL_KEY = "jfrog.io/service_url";
    /**
     * The value is split on commas, and each part is trimmed into the pathMatches list, with empty
     * parts dropped.
     */
    private static final String SERVICE_PATH_MATCH_KEY = "jfrog.io/service_path_match";

    private final KubernetesServiceFetcherConfiguration k8sConfiguration;
    private final PodNamespaceSupplier podNamespaceSupplier;
    private final CoreV1Api coreAPI;
    /**
     * Answers in place of the Kubernetes data whenever getMultiTenantServices finds the cache
     * empty.
     */
    private final MultiTenantServiceNodesProvider fallbackServiceNodesSupplier;

    /**
     * Null until the first successful refresh. After that it holds the last successful result,
     * which is replaced whole and never cleared.
     */
    private final AtomicReference<Collection<MtService>> cache;
    /**
     * Handle of the periodic refresh, cancelled in destroy.
     */
    private final ScheduledFuture<?> scheduledFuture;

    public K8SMultiTenantServiceNodesProvider(KubernetesServiceFetcherConfiguration k8sConfiguration,
                                              Clock clock, PodNamespaceSupplier podNamespaceSupplier,
                                              MultiTenantServiceNodesProvider fallbackServiceNodesSupplier,
                                              TenantContextService tenantContextService,
                                              TaskScheduler taskScheduler) throws IOException {
        // Builds an in-cluster API client; an IOException from building it propagates out of the
        // constructor.
        this(k8sConfiguration, clock, podNamespaceSupplier, new CoreV1Api(ClientBuilder.cluster().build()),
                fallbackServiceNodesSupplier, tenantContextService, taskScheduler);
    }

    K8SMultiTenantServiceNodesProvider(KubernetesServiceFetcherConfiguration k8sConfiguration,
                                       Clock clock, PodNamespaceSupplier podNamespaceSupplier,
                                       CoreV1Api coreV1Api,
                                       MultiTenantServiceNodesProvider fallbackServiceNodesSupplier,
                                       TenantContextService tenantContextService,
                                       TaskScheduler taskScheduler) {
        super(clock, tenantContextService);
        this.k8sConfiguration = k8sConfiguration;
        this.podNamespaceSupplier = podNamespaceSupplier;
        this.coreAPI = coreV1Api;
        this.fallbackServiceNodesSupplier = fallbackServiceNodesSupplier;
        this.cache = new AtomicReference<>(); // will be set in refreshCache
        // First load runs synchronously, so a reachable cluster gives cached data before the
        // constructor returns. A failure here leaves the cache null, and the fallback answers
        // until a later refresh succeeds.
        refreshCache();
        // The first scheduled refresh comes one cache-timeout after now, and later ones follow the
        // same fixed delay after each run ends. For example, a 60 s timeout refreshes about every
        // 60 s plus the fetch time.
        scheduledFuture = taskScheduler.scheduleWithFixedDelay(this::refreshCache,
                clock.instant().plus(k8sConfiguration.getCacheTimeout()), k8sConfiguration.getCacheTimeout());
    }

    private void refreshCache() {
        try {
            log.debug("Loading mt services from k8s");
            // Truncates to whole seconds, so a 2.5 s client timeout becomes 2.
            int clientTimeoutSecs = (int) k8sConfiguration.getClientTimeout().toSeconds();
            Collection<MtService> mtServices = fetchAndBuildMtServicesFromPods(clientTimeoutSecs);
            log.debug("Found services from k8s: {}", mtServices);
            cache.set(mtServices);
        } catch (Exception e) {
            // Every exception is caught here so it escapes neither the constructor nor the
            // scheduled task. Only the log level depends on whether earlier data exists.
            if (cache.get() == null) {
                log.error("Failed to fetch MT topology from Kubernetes - no cached value, fallback will be used", e);
            } else {
                log.warn("Failed to fetch MT topology from Kubernetes - keeping previous cached value", e);
            }
        }
    }

    @PreDestroy
    @SuppressWarnings("unused")
    public void destroy() {
        // Passing false lets a refresh that is already running finish instead of being
        // interrupted.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
    }

    @Override
    public List<ServiceNode> get() {
        // Only the private exception switches to the fallback; any other runtime failure from the
        // inherited getter propagates.
        try {
            List<ServiceNode> serviceNodes = super.get();
            log.trace("MT service nodes to be added to topology: {}", serviceNodes);
            return serviceNodes;
        } catch (KubernetesClientException e) {
            log.warn("Failed to get MT services from Kubernetes (sysconfig will be used instead)", e);
            return fallbackServiceNodesSupplier.get();
        }
    }

    @Override
    public List<ServiceNode> getWithMtDetails() {
        // Same fallback rule as get(), applied through orFallback.
        return orFallback(super::getWithMtDetails, fallbackServiceNodesSupplier::getWithMtDetails);
    }

    @Override
    public List<ServiceNode> getWithMtDetails(TenantMtServiceRegistryReader.MtTenantConfig cfg) {
        return orFallback(() -> super.getWithMtDetails(cfg), () -> fallbackServiceNodesSupplier.getWithMtDetails(cfg));
    }

    /**
     * Same fallback as get(): while nothing is cached, the sys-config provider answers.
     */
    private List<ServiceNode> orFallback(Supplier<List<ServiceNode>> nodes, Supplier<List<ServiceNode>> fallback) {
        try {
            return nodes.get();
        } catch (KubernetesClientException e) {
            log.warn("Failed to get MT services from Kubernetes (sysconfig will be used instead)", e);
            return fallback.get();
        }
    }

    @Override
    protected Collection<MtService> getMultiTenantServices() {
        // Never fetches; it returns what the last successful refresh stored, so data can lag the
        // cluster by up to one refresh interval plus the fetch time.
        Collection<MtService> cached = cache.get();
        if (cached != null) {
            return cached;
        }
        // The exception type is private, so only the public getters of this class turn it into the
        // fallback.
        throw new KubernetesClientException(new IllegalStateException("No cached MT services yet"));
    }

    private Collection<MtService> fetchAndBuildMtServicesFromPods(int clientTimeoutSecs) throws ApiException, IOException {
        final String namespace = podNamespaceSupplier.get();
        log.trace("Using k8s namespace: {}", namespace);
        // Lists every pod of the namespace in one request with no watch, using the configured
        // timeout on the server side; getData takes the response body.
        V1PodList v1PodList = coreAPI.listNamespacedPod(namespace)
                .timeoutSeconds(clientTimeoutSecs)
                .watch(false)
                .executeWithHttpInfo()
                .getData();
        log.trace("Found services: {}", v1PodList);
        // Pods without metadata, with a blank name, without annotations or without the required
        // annotations are skipped. When two pods share a service type, the merge keeps whichever
        // entry compareTo ranks higher, and the newer pod's entry wins on a tie.
        Map<String, MtService> services = v1PodList.getItems().stream()
                .map(V1Pod::getMetadata)
                .filter(Objects::nonNull)
                .filter(md -> StringUtils.isNotEmpty(md.getName()))
                .map(V1ObjectMeta::getAnnotations)
                .filter(Objects::nonNull)
                .map(K8SMultiTenantServiceNodesProvider::mtServiceFromAnnotations)
                .filter(Optional::isPresent)
                .map(Optional::get)
                // the same MT service type may be represented by several pods in the same namespace; take the highest version
                .collect(Collectors.toMap(MtService::serviceType, Function.identity(),
                        (existing, replace) -> existing.compareTo(replace) > 0 ? existing : replace));
        // Returns one entry per service type. An empty pod list gives an empty collection, which
        // counts as a successful load and is cached like any other result.
        return services.values();
    }

    static Optional<MtService> mtServiceFromAnnotations(Map<String, String> annotations) {
        log.debug("Building service from annotations: {}", annotations);
        String serviceType = annotations.get(SERVICE_TYPE_KEY);
        String version = annotations.get(VERSION_KEY);
        // A missing or empty type or version makes the pod contribute nothing.
        if (StringUtils.isNotEmpty(serviceType) && StringUtils.isNotEmpty(version)) {
            String serviceName = annotations.get(SERVICE_NAME_KEY);
            String serviceUrl = annotations.get(SERVICE_URL_KEY);
            String servicePathMatch = annotations.get(SERVICE_PATH_MATCH_KEY);
            // A full entry needs all three optional annotations. If any one is missing or empty, a
            // reduced entry with only type and version is returned instead.
            if (StringUtils.isNotEmpty(serviceName) && StringUtils.isNotEmpty(serviceUrl) && StringUtils.isNotEmpty(servicePathMatch)) {
                // For example, " /a , ,/b" gives [/a, /b]. A value made only of commas and spaces
                // gives an empty list but still produces a full entry.
                List<String> pathMatches = Arrays.stream(servicePathMatch.split(","))
                        .map(String::trim)
                        .filter(p -> !p.isEmpty())
                        .toList();
                return Optional.of(MtService.builder()
                        .serviceType(serviceType)
                        .version(new ComparableVersion(version))
                        .serviceName(serviceName)
                        .serviceUrl(serviceUrl)
                        .pathMatches(pathMatches)
                        .build());
            }
            return Optional.of(MtService.builder()
                    .serviceType(serviceType)
                    .version(new ComparableVersion(version))
                    .build());
        }
        return Optional.empty();
    }

    @FunctionalInterface
    public interface PodNamespaceSupplier {

        String get() throws IOException;
    }

    /**
     * Private, so it is thrown and caught only inside this class. It is unchecked so it can pass
     * through the inherited getters, which declare no exceptions.
     */
    private static class KubernetesClientException extends RuntimeException {

        private static final String MESSAGE = "Failed fetching services from k8s";
        private final int code;
        private final String body;

        KubernetesClientException(int code, String responseBody, Throwable cause) {
            super(MESSAGE, cause);
            this.code = code;
            this.body = responseBody;
        }

        KubernetesClientException(Throwable cause) {
            this(0, null, cause);
        }

        @Override
        public String getMessage() {
            // Code and body are added only when a positive status code was given. The one-argument
            // constructor passes 0, so its message is the fixed text alone.
            if (code > 0) {
                return String.format("%s, code: %d, body: %s", super.getMessage(), code, body);
            }
            return super.getMessage();
        }
    }
}
