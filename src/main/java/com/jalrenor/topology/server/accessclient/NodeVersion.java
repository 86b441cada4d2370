/*
 * Service id, version and revision reported for one service on a node.
 */
package com.jalrenor.topology.server.accessclient;

import lombok.Builder;

@Builder
public record NodeVersion(String serviceId,
                          String version,
                          String revision) {
}
