/*
 * Immutable value holding two counts: created items and deleted items.
 */
package com.jalrenor.topology.server.topology.model;

import lombok.Value;

@Value
public class RefreshResult {

    int createdCount;
    int deleteCount;
}
