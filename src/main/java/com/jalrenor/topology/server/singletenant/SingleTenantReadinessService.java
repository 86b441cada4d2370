/*
 * Reports readiness for a single-tenant deployment as the AND of two flags. One is set when
 * TopologyReadyEvent arrives. The other is the healthy flag handed to a HealthCheckRunner
 * scheduled at construction, so the periodic checks update the state that check reads. Atomic
 * flags let the scheduler thread, the event listener and callers share state without locks.
 */
package com.jalrenor.topology.server.singletenant;

import com.jalrenor.topology.environment.HealthCheckConfiguration;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.TopologyReadyEvent;
import com.jalrenor.topology.server.system.HealthCheckRunner;
import com.jalrenor.topology.server.system.ReadinessService;
import com.jalrenor.topology.server.tracing.Tracer;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class SingleTenantReadinessService implements ReadinessService {

    private final AtomicBoolean healthy = new AtomicBoolean(false);
    private final AtomicBoolean topologyInitialized = new AtomicBoolean(false);

    /**
     * The runner is not kept as a field; it is created and scheduled here, so building this
     * service starts the health checks.
     */
    public SingleTenantReadinessService(TenantContextService tenantContextService, HealthCheckConfiguration configuration, TaskScheduler taskScheduler, Clock clock, Tracer tracer) {
        HealthCheckRunner healthCheckRunner = new HealthCheckRunner(tenantContextService, tracer, healthy);
        healthCheckRunner.scheduleTask(taskScheduler, clock, configuration);
    }

    @EventListener(TopologyReadyEvent.class)
    public void onTopologyReady() {
        log.debug("Topology is ready");
        topologyInitialized.set(true);
    }

    @Override
    public boolean check() {
        // Both start false, so this reports not ready until the event has arrived and the healthy
        // flag has been set true.
        return topologyInitialized.get() && healthy.get();
    }

}
