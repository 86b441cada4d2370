/*
 * Multi-tenant cleanup job whose deleteStaleNodes the base class schedules. Each pass computes one
 * cutoff from the clock and the stale-node threshold. For each active tenant, it switches into
 * that tenant's context and passes the cutoff to the storage delete. The whole pass runs inside
 * one server tracing span, and a failure for one tenant is logged without stopping the others.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.multitenant.ClosableContext;
import com.jalrenor.topology.server.multitenant.MultiTenantContextService;
import com.jalrenor.topology.server.multitenant.TenantStatusAwareDatasource;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.tracing.ScopeContext;
import com.jalrenor.topology.server.tracing.Tracer;

import io.opentelemetry.api.trace.Span;

import java.time.Clock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class MultiTenantCleanupService extends CleanupService {

    private final MultiTenantContextService tenantContextService;
    private final TenantStatusAwareDatasource tenantStatusAwareDatasource;

    public MultiTenantCleanupService(TaskScheduler taskScheduler,
                                     TopologyStorageService topologyStorageService,
                                     ConfigurationProvider configurationProvider,
                                     MultiTenantContextService tenantContextService,
                                     TenantStatusAwareDatasource tenantStatusAwareDatasource,
                                     Clock clock,
                                     Tracer tracer) {
        super(taskScheduler, topologyStorageService, configurationProvider, clock, tracer);
        this.tenantContextService = tenantContextService;
        this.tenantStatusAwareDatasource = tenantStatusAwareDatasource;
    }

    public void deleteStaleNodes() {
        // The cutoff is computed once before the loop, so every tenant uses the same value. For
        // example, a clock at 1,000,000 ms and a 300 s threshold give 700,000.
        long cutoff = clock.millis() - configurationProvider.getTopologyCleanupStaleNodeThreshold().toMillis(); //calculates a cutoff time for stale node cleanup
        Span span = tracer.startServerSpan("staleNodeCleanup");
        // The span is ended in finally even when listing the active tenants throws, which is not
        // caught in this method.
        try (ScopeContext ignoredScope = tracer.activate(span)) {
            log.info("Cleaning up stale nodes");
            tenantStatusAwareDatasource.getActiveTenants().forEach(
                    tenant -> executeForTenant(() -> {
                        log.debug("Cleaning up staleNode for tenant {}", tenant);
                        int nbDeleted = topologyStorageService.deleteStaleNodes(cutoff); //queries the storage to delete stale nodes, it does that by passing the cutoff
                        log.debug("Deleted {} stale nodes", nbDeleted);
                    }, tenant)
            );
        } finally {
            span.end();
        }
    }

    private void executeForTenant(Runnable runnable, String tenant) {
        // The tenant context is opened before the task and closed after it, also on failure. The
        // catch also covers exceptions thrown while opening or closing the context, so each
        // tenant's failure stays contained.
        try (ClosableContext ignore = new ClosableContext(tenantContextService, tenant)) {
            runnable.run();
        } catch (Exception e) {
            log.warn("Exception occurred while executing task {}", runnable.getClass().getName(), e);
        }
    }

    @Override
    protected Runnable getCleanupRunnable() {
        // Only captures this and reads no field, so it works even though the base constructor
        // calls it before this class's fields are assigned.
        return this::deleteStaleNodes;
    }
}
