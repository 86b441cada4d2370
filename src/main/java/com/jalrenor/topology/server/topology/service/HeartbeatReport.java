/*
 * Immutable Lombok value type holding a created count and a deleted count.
 */
package com.jalrenor.topology.server.topology.service;

import lombok.Value;

@Value
public class HeartbeatReport {

    int createdCount;
    int deletedCount;

}
