/*
 * Answers readiness checks by combining three signals: a flag set once the topology ready event
 * arrives, a health flag shared with a scheduled HealthCheckRunner, and, when a tenant is bound to
 * the calling thread, a cached per-tenant database readiness result. The constructor builds the
 * cache and schedules the health runner, so checks work as soon as the instance exists.
 */
package com.jalrenor.topology.server.multitenant;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.environment.HealthCheckConfiguration;
import com.jalrenor.topology.server.TopologyReadyEvent;
import com.jalrenor.topology.server.system.HealthCheckRunner;
import com.jalrenor.topology.server.system.ReadinessService;
import com.jalrenor.topology.server.tracing.Tracer;

import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class MultiTenantReadinessService implements ReadinessService {

    private final MultiTenantContextService tenantContextService;

    /**
     * Starts false and is handed to HealthCheckRunner; this class only reads it afterwards.
     */
    private final AtomicBoolean healthy;
    private final AtomicBoolean topologyInitialized;
    private final LoadingCache<String, Boolean> tenantDbReadinessCache;

    public MultiTenantReadinessService(MultiTenantContextService tenantContextService,
                                             HealthCheckConfiguration configuration,
                                             TaskScheduler taskScheduler,
                                             Clock clock,
                                             Tracer tracer,
                                             TenantStatusAwareDatasource tenantStatusAwareDatasource) {
        this.tenantContextService = tenantContextService;
        healthy = new AtomicBoolean(false);
        topologyInitialized = new AtomicBoolean(false);
        // Tenant DB readiness is cached per tenant for the configured expiration
        tenantDbReadinessCache =  CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getHealthCheckTenantCacheExpiration())
                .build(CacheLoader.from(tenantStatusAwareDatasource::isTenantReady));

        HealthCheckRunner healthCheckRunner = new HealthCheckRunner(tenantContextService, tracer, healthy);
        healthCheckRunner.scheduleTask(taskScheduler, clock, configuration);
    }

    @EventListener(TopologyReadyEvent.class)
    public void onTopologyReady() {
        log.debug("Topology is ready");
        // One-way switch: nothing here resets it, so it gates readiness only until the first
        // TopologyReadyEvent.
        topologyInitialized.set(true);
    }

    @Override
    public boolean check() {
        // Trace: before the event the answer is false. After it, a false health flag returns false
        // without the database check, a true flag with no bound tenant returns true, and a true
        // flag with a bound tenant returns that tenant's cached database result.
        if (!topologyInitialized.get()) {
            log.debug("Topology not yet initialized");
            return false;
        }
        boolean ready = healthy.get();
        if (ready) {
            Optional<TenantContext> optionalTenantContext = tenantContextService.getTenantContext();
            if (optionalTenantContext.isPresent()) {
                return  checkTenantDb(optionalTenantContext.get().getId());
            } else {
                log.debug("No tenantId provided, skipping tenant database readiness check");
            }
        }
        return ready;
    }

    private boolean checkTenantDb(String tenantId) {
        log.debug("Checking tenant database readiness");
        try {
            // A cache miss calls isTenantReady for the id and keeps the result until it expires,
            // so repeated checks for one tenant within that window reach the datasource once; a
            // loader failure arrives as ExecutionException and counts as not ready.
            return tenantDbReadinessCache.get(tenantId);
        } catch (ExecutionException e) {
            log.warn("Unexpected error when checking tenant database health", e);
            return false;
        }
    }

}
