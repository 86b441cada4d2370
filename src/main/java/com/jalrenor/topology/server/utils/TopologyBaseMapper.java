/*
 * Converts a ServiceId to and from its formatted-name string for MapStruct mappers. A null
 * ServiceId becomes null.
 */
package com.jalrenor.topology.server.utils;

import org.jalrenor.access.common.ServiceId;
import org.mapstruct.Mapper;

@Mapper
public interface TopologyBaseMapper {
    default String serviceIdMap(ServiceId source) {
        return source == null ? null : source.getFormattedName();
    }

    default ServiceId serviceIdMap(String source) {
        return ServiceId.fromFormattedName(source);
    }
}
