/*
 * Metric provider that asks TopologyService how many service nodes each tenant has and reports one
 * gauge named count per tenant, labelled with the tenant id. It reports continuously with a
 * 60-second refresh interval.
 */
package com.jalrenor.topology.server.metrics.provider;

import com.jalrenor.topology.server.topology.service.TopologyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class RegisteredServicesMetricsProvider implements MetricProvider {
    private final TopologyService topologyService;

    public RegisteredServicesMetricsProvider(TopologyService topologyService) {
        this.topologyService = topologyService;
    }

    @Override
    public String getName() {
        return "topology_service_nodes";
    }

    @Override
    public String getDescription() {
        return "Topology Service Nodes Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();

        // An empty map yields an empty list. Because Map.of rejects nulls, a null tenant id would
        // throw NullPointerException during collection.
        Map<String, Integer> numberOfServiceNodesPerTenant = topologyService.getNumberOfServiceNodes();
        numberOfServiceNodesPerTenant.forEach((tenantId, number) -> {
            // A gauge is used because a node count can fall as well as rise. For example, a map
            // with two tenants produces two metrics.
            metrics.add(Metric.builder()
                    .name("count")
                    .type(Metric.MetricType.GAUGE)
                    .labels(Map.of("tenant_id", tenantId))
                    .description("Services count")
                    .value(number)
                    .build());
        });

        return metrics;
    }

    @Override
    public MetricProvider.ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
