/*
 * Holds one endpoint row of a service node, with the node's fields repeated on every row and with
 * paths and capabilities kept as JSON text. The canonical constructor checks the required fields
 * while the record is built, so every instance has passed those checks.
 */
package com.jalrenor.topology.server.topology.db;

import lombok.Builder;

import static org.jalrenor.common.ArgUtils.requireNonBlank;
import static org.jalrenor.common.ArgUtils.requirePositive;

/**
 * Lombok's builder and toBuilder both end in the canonical constructor below, so records made
 * through DbEndpoint.builder() go through the same checks as direct construction.
 */
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
public record DbEndpoint (
    String id,
    String serviceId,
    String nodeId,
    String routerId,
    long created,
    String ip,
    int port,
    boolean secure,
    String paths,
    String state,
    long lastUpdated,
    String version,
    String revision,
    String availabilityZoneId,
    String capabilities
) {
    public DbEndpoint(final String id,
        final String serviceId,
        final String nodeId,
        final String routerId,
        final long created,
        final String ip,
        final int port,
        final boolean secure,
        final String paths,
        final String state,
        final long lastUpdated,
        final String version,
        final String revision,
        final String availabilityZoneId,
        final String capabilities) {
        // id is stored without any check, so a row can be built before it has an id;
        // ServiceNodeMapper's builder call never sets it.
        this.id = id;
        this.serviceId = requireNonBlank(serviceId, "serviceId is required");
        this.nodeId = requireNonBlank(nodeId, "node id is required");
        this.routerId = requireNonBlank(routerId, "router id is required");
        this.created = requirePositive(created, "time created is required");
        this.ip = requireNonBlank(ip, "IP is required");
        this.port = requirePositive(port, "port is required");
        this.secure = secure;
        this.paths = requireNonBlank(paths, "paths is required");
        this.state = requireNonBlank(state, "state is required");
        this.lastUpdated = requirePositive(lastUpdated, "lastUpdated id is required");
        // version, revision, availabilityZoneId and capabilities (JSON) are optional and may be
        // null.
        this.version = version;
        this.revision = revision;
        this.availabilityZoneId = availabilityZoneId;
        this.capabilities = capabilities;
    }
}
