/*
 * Empty value object published whenever stored topology changes.
 */
package com.jalrenor.topology.server.topology.db;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UpdateEvent {
}
