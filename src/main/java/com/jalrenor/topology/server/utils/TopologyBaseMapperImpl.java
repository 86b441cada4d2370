/*
 * This class is empty because the interface's default methods do every conversion.
 */
package com.jalrenor.topology.server.utils;

public class TopologyBaseMapperImpl implements TopologyBaseMapper {
}
