/*
 * Converts service registry protobuf ServiceInfo messages into ServiceNode models, and hand-writes
 * the conversion for each endpoint. MAPPER comes from MapStruct's factory. The single-item mapping
 * sends each entry of endpointsList through the default endpoint method below.
 */
package com.jalrenor.topology.server.topology.resource;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.utils.TopologyMapperConfig;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper(config = TopologyMapperConfig.class)
public interface ProtoServiceNodeMapper {
    ProtoServiceNodeMapper MAPPER = Mappers.getMapper(ProtoServiceNodeMapper.class);

    List<ServiceNode> grpcServiceInfoListToServiceNodeList(List<Serviceregistry.ServiceInfo> serviceInfoList);

    /**
     * endpointsList is renamed to endpoints, and created and lastUpdated are fixed at 1 rather
     * than read from the message.
     */
    @Mapping(source = "endpointsList", target = "endpoints")
    @Mapping(target = "created", expression = "java(1L)")
    @Mapping(target = "lastUpdated", expression = "java(1L)")
    ServiceNode grpcServiceInfoToServiceNode(Serviceregistry.ServiceInfo serviceInfo);

    default Endpoint grpcServiceRegistryEndpointToServiceNodeEndpoint(Serviceregistry.Endpoint endpoint) {
        Endpoint.Builder builder = Endpoint.builder();
        builder.port(endpoint.getPort());
        builder.secure(endpoint.getSecure());
        List<EndpointPath> paths;
        // Structured paths win. The legacy path strings are used only when paths is empty, so an
        // endpoint carrying both ignores its legacy ones. Example: paths [/a] with legacy [/b]
        // yields /a, and no paths with legacy [/b] yields /b.
        if (endpoint.getPathsCount() > 0) {
            paths = endpoint.getPathsList().stream()
                    .map(Serviceregistry.Path::getPath)
                    .map(EndpointPath::new)
                    .toList();
        } else {
            paths = endpoint.getLegacyPathsList().stream()
                    .map(EndpointPath::new)
                    .toList();
        }

        builder.paths(paths);
        return builder.build();
    }
}
