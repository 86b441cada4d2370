/*
 * Exposes how often tenant-registry watch listeners have been invoked. collect reads a two-level
 * map from the registry service, listener type to listener name to count. It emits one counter per
 * name, labelled with its type and name. Apart from the service reference it holds no state, so
 * each refresh reflects the registry's current numbers.
 */
package com.jalrenor.topology.server.metrics.provider.multitenant;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.topology.common.utils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class TenantListenerMetricsProvider implements MetricProvider {

    private final TenantRegistryService tenantRegistryService;

    /**
     * Package-private, so only code in this package can construct the provider.
     */
    TenantListenerMetricsProvider(TenantRegistryService tenantRegistryService) {
        this.tenantRegistryService = tenantRegistryService;
    }

    public String getName() {
        return "topology_tenant_registry_listeners";
    }

    @Override
    public String getDescription() {
        return "Topology Tenant Registry Listeners";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        Map<ListenerType, Map<String, Long>> listenerMetrics = tenantRegistryService.getWatchListenerMetrics();
        // A null or empty map returns an empty list.
        if (MapUtils.isNotNullOrEmpty(listenerMetrics)) {
            for (Map.Entry<ListenerType, Map<String, Long>> listener : listenerMetrics.entrySet()) {
                for (Map.Entry<String, Long> listenerCount : listener.getValue().entrySet()) {
                    // A new map per listener name gives each metric its own type and name pair.
                    Map<String, Object> labels = new HashMap<>();
                    // The enum constant's name() becomes the type label.
                    labels.put("type", listener.getKey().name());
                    labels.put("name", listenerCount.getKey());
                    metrics.add(Metric.builder()
                            .name("count")
                            .type(Metric.MetricType.COUNTER)
                            .labels(labels)
                            .description("invoked count")
                            .value(listenerCount.getValue())
                            .build());
                }
            }
        }
        // Example: for {A: {x: 3, y: 5}} the list holds two count metrics, valued 3 and 5, both
        // labelled type A and named x and y.
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
