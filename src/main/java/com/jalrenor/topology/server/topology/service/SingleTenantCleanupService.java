/*
 * Deletes topology nodes whose age exceeds a configured threshold. getCleanupRunnable hands
 * deleteStaleNodes to the CleanupService base class, which supplies the clock, configuration,
 * tracer and storage used here. Each run is wrapped in its own server span.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.tracing.Tracer;

import io.opentelemetry.api.trace.Span;

import java.time.Clock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class SingleTenantCleanupService extends CleanupService {
    public SingleTenantCleanupService(
            TaskScheduler taskScheduler,
            TopologyStorageService topologyStorageService,
            ConfigurationProvider configurationProvider,
            Clock clock,
            Tracer tracer) {
        super(taskScheduler, topologyStorageService, configurationProvider, clock, tracer);
    }

    @Override
    protected Runnable getCleanupRunnable() {
        return this::deleteStaleNodes;
    }

    /**
    * Delete topology nodes older than the configured stale node threshold.
    * */
    public void deleteStaleNodes() {
        // Example: clock at 1,000,000 ms with a 10-minute threshold (600,000 ms) gives a cutoff of
        // 400,000. The threshold is read on each run.
        long cutoff = clock.millis() - configurationProvider.getTopologyCleanupStaleNodeThreshold().toMillis();
        Span span = tracer.startServerSpan("staleNodeCleanup");
        try (var ignored = tracer.activate(span)) {
            log.info("Cleaning up stale nodes");
            // Number of nodes removed from storage
            int nbDeleted = topologyStorageService.deleteStaleNodes(cutoff);
            log.debug("Deleted {} stale nodes", nbDeleted);
        } finally {
            // The span is ended in finally, so it closes even when the storage call throws.
            span.end();
        }
    }
}
