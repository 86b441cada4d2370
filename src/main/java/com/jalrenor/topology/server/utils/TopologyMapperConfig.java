/*
 * Shared MapStruct settings: mappers reuse the TopologyBaseMapper conversions, and any unmapped
 * target property is a build error.
 */
package com.jalrenor.topology.server.utils;

import org.mapstruct.MapperConfig;
import org.mapstruct.ReportingPolicy;

@MapperConfig(
        uses = TopologyBaseMapper.class,
        unmappedTargetPolicy = ReportingPolicy.ERROR
)
public interface TopologyMapperConfig {
}
