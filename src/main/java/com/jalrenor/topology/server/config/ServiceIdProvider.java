package com.jalrenor.topology.server.config;

import org.jalrenor.access.common.ServiceId;

/**
 * Interface for Service Id providers.
 */
@FunctionalInterface
public interface ServiceIdProvider {
    /**
     * Reads the Service Id.
     *
     * @return Service Id
     */
    ServiceId getServiceId();
}
