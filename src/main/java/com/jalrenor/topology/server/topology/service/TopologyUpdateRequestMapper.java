/*
 * Declares the MapStruct mapping from a stored ServiceNode to a topology update request. It
 * renames lastUpdated to lastHeartbeat and sends endpoint paths into detailedPaths as well as into
 * plain strings.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.server.topology.client.TopologyUpdateRequest;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.utils.TopologyMapperConfig;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper(config = TopologyMapperConfig.class)
public interface TopologyUpdateRequestMapper {

    TopologyUpdateRequestMapper MAPPER = Mappers.getMapper(TopologyUpdateRequestMapper.class);

    @Mapping(source = "lastUpdated", target = "lastHeartbeat")
    TopologyUpdateRequest.TopologyUpdateServiceRequest serviceNodeToTopologyUpdateServiceRequest(ServiceNode sourceNode);

    /**
     * MapStruct uses this to turn each EndpointPath into the string it fills the endpoint's plain
     * paths list with.
     */
    default String map(EndpointPath value) {
        return value.getPath();
    }

    /**
     * Here paths feeds detailedPaths; the target field also named paths is still filled by name,
     * with its elements converted through map(EndpointPath).
     */
    @Mapping(source = "paths", target = "detailedPaths")
    TopologyUpdateRequest.TopologyUpdateServiceRequest.Endpoint map(Endpoint ep);
}
