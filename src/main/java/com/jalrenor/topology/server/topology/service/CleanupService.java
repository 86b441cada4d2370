/*
 * Base for periodic cleanup jobs. The constructor stores the storage service, configuration,
 * tracer and clock that subclasses share. It then registers the subclass's cleanup task with the
 * scheduler: the first run comes after the configured initial delay, and later runs follow at a
 * fixed delay after each one finishes.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.tracing.Tracer;

import java.time.Clock;

import org.springframework.scheduling.TaskScheduler;

public abstract class CleanupService {

    protected final TopologyStorageService topologyStorageService;
    protected final ConfigurationProvider configurationProvider;

    protected final Tracer tracer;
    protected final Clock clock;

    protected CleanupService(TaskScheduler taskScheduler,
                             TopologyStorageService topologyStorageService,
                             ConfigurationProvider configurationProvider,
                             Clock clock,
                             Tracer tracer) {
        this.topologyStorageService = topologyStorageService;
        this.configurationProvider = configurationProvider;
        this.tracer = tracer;
        this.clock = clock;
        // getCleanupRunnable is called here, inside the base constructor and before any subclass
        // field is assigned, so implementations must only build the runnable and must not read
        // their own fields while doing so.
        taskScheduler.scheduleWithFixedDelay(getCleanupRunnable(),
                clock.instant().plus(configurationProvider.getTopologyCleanupStaleNodeInitialDelay()),
                configurationProvider.getTopologyCleanupStaleNodeInterval());
    }

    protected abstract Runnable getCleanupRunnable();
}
