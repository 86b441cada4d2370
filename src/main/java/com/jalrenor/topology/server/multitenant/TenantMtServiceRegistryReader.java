/*
 * Turns a tenant's service properties from the tenant registry into an immutable summary of
 * enabled service names and per-service canary values. A registry failure is logged and yields an
 * empty summary instead of an exception.
 */
package com.jalrenor.topology.server.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * MT-only parsing of Tenant Registry KV.
 * Keys are expected in the form: services.{serviceName}.(enabled|canary)
 * - enabled: true enables a service for that tenant
 * - canary: the value is kept per service name
 */
@Slf4j
@RequiredArgsConstructor
public class TenantMtServiceRegistryReader {

    private final TenantRegistryService tenantRegistryService;

    public MtTenantConfig readFor(String tenantId) {
        try {
            TenantContext ctx = tenantRegistryService.getTenantContext(tenantId);
            Map<String, String> kv = ctx.getServicesProperties();

            Set<String> enabled = new HashSet<>();
            Map<String, String> canary = new HashMap<>();

            for (Map.Entry<String, String> e : kv.entrySet()) {
                // Examples: 'services.search.enabled'='TRUE' adds search to enabled, and
                // 'services.search.canary'='v2' maps search to v2. 'services.a.b.enabled' has four
                // parts, and 'services.x.' splits to two because trailing empty strings are
                // dropped, so both are skipped.
                String[] parts = e.getKey().split("\\.");
                if (parts.length != 3 || !"services".equals(parts[0])) {
                    continue;
                }
                String serviceName = parts[1];
                String suffix = parts[2];
                // An enabled key whose value is anything but true, ignoring case, is neither
                // enabled nor treated as canary; other suffixes are ignored.
                if ("enabled".equals(suffix) && "true".equalsIgnoreCase(e.getValue())) {
                    enabled.add(serviceName);
                } else if ("canary".equals(suffix)) {
                    canary.put(serviceName, e.getValue());
                }
            }

            // Copies are unmodifiable, so callers cannot change the result.
            MtTenantConfig config = new MtTenantConfig(tenantId, Set.copyOf(enabled), Map.copyOf(canary));
            log.debug("MT registry read for tenant={} returned enabledCount={} canaryCount={}", tenantId, enabled.size(), canary.size());
            return config;
        } catch (TenantRegistryException ex) {
            log.warn("Failed to read MT tenant registry for tenant={}, falling back to reduced entries.", tenantId, ex);
            return MtTenantConfig.empty(tenantId);
        }
    }

    public record MtTenantConfig(String tenantId, Set<String> enabledServiceNames, Map<String, String> canaryByServiceName) {
        public static MtTenantConfig empty(String tenantId) {
            return new MtTenantConfig(tenantId, Set.of(), Map.of());
        }
    }
}
