/*
 * Periodically polls tenant readiness on a scheduler and stores each result in an AtomicBoolean
 * supplied by the caller, so any code holding the same flag sees the latest state. Nothing runs
 * until scheduleTask is called, and each run happens inside its own tracing span.
 */
package com.jalrenor.topology.server.system;

import com.jalrenor.topology.environment.HealthCheckConfiguration;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.tracing.Tracer;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.scheduling.TaskScheduler;

@Slf4j
@RequiredArgsConstructor
public class HealthCheckRunner {

    private final TenantContextService tenantContextService;
    private final Tracer tracer;
    private final AtomicBoolean healthy;

    public void scheduleTask(TaskScheduler taskScheduler, Clock clock, HealthCheckConfiguration configuration) {
        // With a fixed delay, the next run starts one interval after the previous run finishes, so
        // slow checks never overlap. The first run waits the initial delay, measured from the
        // clock's current instant.
        taskScheduler.scheduleWithFixedDelay(this::run,
                clock.instant().plus(configuration.getHealthcheckInitialDelay()),
                configuration.getHealthcheckInterval());
    }

    private void run() {
        val span = tracer.startServerSpan("serviceNodeHealthCheck");
        try (val ignoredScope = tracer.activate(span)) {
            log.debug("Running health check");
            val newValue = tenantContextService.isReady();
            // getAndSet stores the new result and returns the previous one. A change from false to
            // true is therefore logged once at info, and repeated healthy runs log at debug.
            val oldValue = healthy.getAndSet(newValue);
            if (newValue) {
                if (!oldValue) {
                    log.info("Service node has become healthy");
                } else {
                    log.debug("Service node is healthy");
                }
            } else {
                log.warn("Service node is unhealthy");
            }
        } finally {
            span.end();
        }
    }
}
