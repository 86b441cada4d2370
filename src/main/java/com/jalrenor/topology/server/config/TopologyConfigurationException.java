/*
 * Unchecked exception for failures while loading topology configuration, such as the service id
 * lookup in ConfigurationRepository.
 */
package com.jalrenor.topology.server.config;

public class TopologyConfigurationException extends RuntimeException {
    public TopologyConfigurationException(String message) {
        super(message);
    }

    public TopologyConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
