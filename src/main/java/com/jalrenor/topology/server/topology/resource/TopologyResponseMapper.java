/*
 * MapStruct interface whose generated implementation, held in MAPPER, turns ServiceNode models
 * into ServiceInfoResponse objects. Every node-level mapping renames lastUpdated to lastHeartbeat.
 * The four node-level mappings differ only in whether endpoints are dropped and whether version
 * and revision are dropped. Nested endpoints go through endpointToEndpointResponse, and map lets
 * the generated code turn an EndpointPath into its path string wherever a String target needs it.
 */
package com.jalrenor.topology.server.topology.resource;

import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.utils.TopologyMapperConfig;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper(config = TopologyMapperConfig.class)
public interface TopologyResponseMapper {
    TopologyResponseMapper MAPPER = Mappers.getMapper(TopologyResponseMapper.class);

    /**
     * Full mapping: endpoints, version and revision are all copied.
     */
    @Mapping(source = "lastUpdated", target = "lastHeartbeat")
    ServiceInfoResponse serviceNodeToServiceInfoResponseEnriched(ServiceNode serviceNode);

    @Mappings({
            @Mapping(source = "lastUpdated", target = "lastHeartbeat"),
            @Mapping(target = "endpoints", ignore = true),
    })
    ServiceInfoResponse toServiceInfoResponseWithoutEndpointsEnriched(ServiceNode serviceNode);

    @Mappings({
            @Mapping(source = "lastUpdated", target = "lastHeartbeat"),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "revision", ignore = true),
    })
    ServiceInfoResponse serviceNodeToServiceInfoResponse(ServiceNode serviceNode);

    /**
     * The endpoint's paths list fills detailedPaths; other same-named properties are copied by
     * name.
     */
    @Mapping(target = "detailedPaths", source = "paths")
    ServiceInfoResponse.EndpointResponse endpointToEndpointResponse(Endpoint endpoint);

    default String map(EndpointPath path) {
        return path.getPath();
    }

    /**
     * Most reduced form: no endpoints, no version and no revision.
     */
    @Mappings({
            @Mapping(source = "lastUpdated", target = "lastHeartbeat"),
            @Mapping(target = "endpoints", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "revision", ignore = true),
    })
    ServiceInfoResponse toServiceInfoResponseWithoutEndpoints(ServiceNode serviceNode);
}
