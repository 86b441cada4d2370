package com.jalrenor.topology.server;

/**
 * Event triggered when the service is ready
 */
public record TopologyReadyEvent() {
}
