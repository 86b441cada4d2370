/*
 * Lazily loads the service id from ConfigurationRepository on the first call and caches it for the
 * life of the bean, using double-checked locking.
 */
package com.jalrenor.topology.server.config;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.common.ServiceId;
import org.springframework.stereotype.Component;

/**
 * Reads the Service Id from the database
 */
@Component
@RequiredArgsConstructor
public class TopologyServiceIdProvider implements ServiceIdProvider {
    private final ConfigurationRepository configurationRepository;
    private final Object lock = new Object();
    /**
     * Volatile so a value set inside the lock is fully visible to threads taking the
     * unsynchronized fast path.
     */
    private volatile ServiceId serviceId;

    @Override
    public ServiceId getServiceId() {
        if (serviceId == null) {
            synchronized (lock) {
                // Rechecked under the lock so concurrent first callers query the database once; if
                // the lookup throws, the field stays null and the next call retries.
                if (serviceId == null) {
                    serviceId = configurationRepository.getServiceId();
                }
            }
        }

        return serviceId;
    }
}
