/*
 * Immutable record of one service instance in the topology; because the all-args constructor is
 * private, instances are made through the Lombok builder.
 */
package com.jalrenor.topology.server.topology.model;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;

/**
 * A node that belongs to the topology.
 */
@Value
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ServiceNode {

    ServiceId serviceId;
    String nodeId;
    String routerId;
    String state;
    long created;
    long lastUpdated;
    String version;
    String revision;
    String ip;
    String availabilityZoneId;
    List<Capability> capabilities;
    List<Endpoint> endpoints;
    String multiTenantServiceName;
    String canary;

    /**
     * Starts a builder preloaded with every field of other, so a modified copy can be built; other
     * must not be null.
     */
    public static Builder buildFrom(ServiceNode other) {
        return other.toBuilder();
    }

    /**
     * Returns an empty list in place of null, so callers can iterate without a null check; a set
     * list is returned as stored.
     */
    public List<Capability> getCapabilities() {
        if (capabilities == null) {
            return Collections.emptyList();
        }
        return capabilities;
    }

    public List<Endpoint> getEndpoints() {
        if (endpoints == null) {
            return Collections.emptyList();
        }
        return endpoints;
    }
}
