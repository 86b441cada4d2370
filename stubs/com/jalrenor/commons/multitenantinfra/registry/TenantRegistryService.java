/*
 * Stand-in for the multi-tenant infrastructure library: the client of the tenant registry.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.server.TenantRegistryServer;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Reads the tenant registry server over HTTP (see TenantRegistryServer for its endpoints and
 * JSON) and polls it to tell listeners about tenants added and deleted.
 */
@Slf4j
public class TenantRegistryService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<TenantJson>> TENANT_LIST = new TypeReference<>() {
    };
    private static final TypeReference<TenantJson> TENANT = new TypeReference<>() {
    };

    private final Supplier<HttpClient> httpClientSupplier;
    private final String baseUrl;
    private final Collection<String> mandatoryKeys;
    private final LoadingCache<String, TenantContext> tenantContexts;
    private final Map<String, AddedListener> addedListeners = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> deletedListeners = new ConcurrentHashMap<>();
    private final Map<ListenerType, Map<String, AtomicLong>> invocations = new EnumMap<>(Map.of(
            ListenerType.TENANT_ADDED, new ConcurrentHashMap<>(),
            ListenerType.TENANT_DELETED, new ConcurrentHashMap<>()));
    /**
     * The registry's tenants at the last successful poll; null until the first one. Only the
     * poll thread touches it.
     */
    private Map<String, TenantContext> lastSeen;

    public TenantRegistryService(MultiTenantConfiguration configuration, Supplier<HttpClient> httpClientSupplier,
                                 String serviceName, Collection<String> mandatoryKeys) throws TenantRegistryException {
        TenantRegistryClientConfiguration client = configuration.getTenantRegistryClientConfiguration();
        this.httpClientSupplier = httpClientSupplier;
        this.baseUrl = client.getUrl().endsWith("/") ? client.getUrl().substring(0, client.getUrl().length() - 1) : client.getUrl();
        this.mandatoryKeys = List.copyOf(mandatoryKeys);
        this.tenantContexts = CacheBuilder.newBuilder()
                .expireAfterWrite(client.getCacheExpiration())
                .recordStats()
                .build(new CacheLoader<>() {
                    @Override
                    public TenantContext load(String tenantId) throws TenantRegistryException {
                        return get(TenantRegistryServer.TENANTS_PATH + "/" + UrlEscapers.urlPathSegmentEscaper().escape(tenantId), TENANT).toContext();
                    }
                });
        // The first poll runs at once and only records the tenants; a failed poll is retried on the next tick
        Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true)
                        .setNameFormat(serviceName + "-tenant-registry-poll").build())
                .scheduleWithFixedDelay(this::poll, 0, client.getPollInterval().toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Throws for a tenant the registry does not know.
     */
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        try {
            return tenantContexts.get(tenantId);
        } catch (ExecutionException e) {
            // The loader's own exception, e.g. for an unknown tenant
            throw (TenantRegistryException) e.getCause();
        } catch (RuntimeException e) {
            throw new TenantRegistryException("Unable to read tenant " + tenantId + " from the tenant registry", e);
        }
    }

    /**
     * Every tenant of the registry that holds the mandatory keys, by id.
     */
    public Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException {
        Map<String, TenantContext> tenants = new LinkedHashMap<>();
        fetchAllTenants().forEach((id, tenant) -> {
            if (holdsKeys(tenant, mandatoryKeys)) {
                tenants.put(id, tenant);
            }
        });
        return tenants;
    }

    /**
     * The listener gets the id of each tenant that appears in the registry with the given keys.
     */
    public void registerForTenantAdded(String listenerName, Consumer<String> listener, Collection<String> mandatoryKeys) {
        addedListeners.put(listenerName, new AddedListener(listener, List.copyOf(mandatoryKeys)));
        invocations.get(ListenerType.TENANT_ADDED).putIfAbsent(listenerName, new AtomicLong());
    }

    /**
     * The listener gets the id of each tenant that left the registry.
     */
    public void registerForTenantDeleted(String listenerName, Consumer<String> listener) {
        deletedListeners.put(listenerName, listener);
        invocations.get(ListenerType.TENANT_DELETED).putIfAbsent(listenerName, new AtomicLong());
    }

    public CacheStats getTenantContextCacheStats() {
        return tenantContexts.stats();
    }

    /**
     * Ready when the registry's readiness endpoint answers 200.
     */
    public boolean isReady() {
        try {
            return httpClientSupplier.get().execute(new HttpGet(baseUrl + TenantRegistryServer.READINESS_PATH), response -> {
                EntityUtils.consume(response.getEntity());
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            });
        } catch (IOException e) {
            log.debug("Tenant registry at {} is not reachable", baseUrl, e);
            return false;
        }
    }

    /**
     * How many times each listener was called, by listener type and name.
     */
    public Map<ListenerType, Map<String, Long>> getWatchListenerMetrics() {
        Map<ListenerType, Map<String, Long>> metrics = new EnumMap<>(ListenerType.class);
        invocations.forEach((type, counts) -> {
            Map<String, Long> byName = new LinkedHashMap<>();
            counts.forEach((name, count) -> byName.put(name, count.get()));
            metrics.put(type, byName);
        });
        return metrics;
    }

    /**
     * Compares the registry with the last poll and calls the listeners for the differences.
     */
    private void poll() {
        Map<String, TenantContext> current;
        try {
            current = fetchAllTenants();
        } catch (TenantRegistryException | RuntimeException e) {
            log.warn("Polling the tenant registry at {} failed, retrying in the next poll: {}", baseUrl, e.getMessage());
            return;
        }
        Map<String, TenantContext> previous = lastSeen;
        lastSeen = current;
        if (previous == null) {
            log.info("Tenant registry at {} holds {} tenants", baseUrl, current.size());
            return;
        }
        previous.keySet().stream().filter(id -> !current.containsKey(id)).forEach(id -> {
            tenantContexts.invalidate(id);
            deletedListeners.forEach((name, listener) -> notify(ListenerType.TENANT_DELETED, name, listener, id));
        });
        current.forEach((id, tenant) -> {
            TenantContext before = previous.get(id);
            if (!tenant.equals(before)) {
                // A changed tenant is read again on its next use
                tenantContexts.invalidate(id);
            }
            // Added for a listener: the tenant holds its keys now and did not at the last poll
            addedListeners.forEach((name, listener) -> {
                if (holdsKeys(tenant, listener.mandatoryKeys()) && (before == null || !holdsKeys(before, listener.mandatoryKeys()))) {
                    notify(ListenerType.TENANT_ADDED, name, listener.consumer(), id);
                }
            });
        });
    }

    private void notify(ListenerType type, String name, Consumer<String> listener, String tenantId) {
        invocations.get(type).computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
        try {
            listener.accept(tenantId);
        } catch (RuntimeException e) {
            log.error("Tenant registry listener {} ({}) failed for tenant {}", name, type, tenantId, e);
        }
    }

    private static boolean holdsKeys(TenantContext tenant, Collection<String> keys) {
        return tenant.getProperties().keySet().containsAll(keys);
    }

    private Map<String, TenantContext> fetchAllTenants() throws TenantRegistryException {
        List<TenantJson> tenants = get(TenantRegistryServer.TENANTS_PATH, TENANT_LIST);
        Map<String, TenantContext> byId = new LinkedHashMap<>();
        tenants.forEach(tenant -> byId.put(tenant.id(), tenant.toContext()));
        return byId;
    }

    /**
     * GETs a registry path with the handed client and reads its JSON; any answer but 200 throws.
     */
    private <T> T get(String path, TypeReference<T> type) throws TenantRegistryException {
        String url = baseUrl + path;
        try {
            return httpClientSupplier.get().execute(new HttpGet(url), response -> {
                int status = response.getStatusLine().getStatusCode();
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                if (status != HttpStatus.SC_OK) {
                    // 404 for an unknown tenant; the body says why
                    throw new HttpResponseException(status, body);
                }
                return MAPPER.readValue(body, type);
            });
        } catch (HttpResponseException e) {
            throw new TenantRegistryException("Tenant registry answered " + e.getStatusCode() + " to GET " + url + ": " + e.getReasonPhrase());
        } catch (IOException e) {
            throw new TenantRegistryException("Unable to call the tenant registry at " + url, e);
        }
    }

    /**
     * A tenant as the registry server writes it.
     */
    private record TenantJson(String id, String joinKey, Map<String, String> properties) {
        TenantContext toContext() {
            return TenantContext.builder().id(id).joinKey(joinKey)
                    .properties(properties == null ? Map.of() : properties).build();
        }
    }

    private record AddedListener(Consumer<String> consumer, Collection<String> mandatoryKeys) {
    }
}
