/*
 * Converts in both directions between a ServiceNode, which holds many endpoints, and flat
 * DbEndpoint rows, one row per endpoint. Writing copies the node-level fields onto each row and
 * turns each endpoint's paths and the node's capabilities into JSON through the nested helper.
 * Reading groups the rows by service, node, router and IP, builds a node from the first row of
 * each group and appends every row's endpoint to that node. The shared MAPPER instance is the only
 * way in, because the constructor is private.
 */
package com.jalrenor.topology.server.topology.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalrenor.topology.server.topology.model.Capability;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;

import org.jalrenor.access.common.ServiceId;

public class ServiceNodeMapper {

    public static final ServiceNodeMapper MAPPER = new ServiceNodeMapper();
    private final EndpointPathJsonHelper jsonHelper = new EndpointPathJsonHelper();

    private ServiceNodeMapper() {
    }

    public List<DbEndpoint> serviceNodeToDbEndpoints(ServiceNode serviceNode) {
        // A node with no endpoints yields no rows, so none of its node-level fields are stored and
        // reading the rows back cannot recreate it.
        if (serviceNode == null || serviceNode.getEndpoints().isEmpty()) {
            return Collections.emptyList();
        }
        return serviceNode.getEndpoints().stream()
            .map(endpoint -> toDbEndpoint(serviceNode, endpoint))
            .toList();
    }

    public List<ServiceNode> dbEndpointsToServiceNodes(List<DbEndpoint> dbEndpoints) {
        if (dbEndpoints == null) {
            return Collections.emptyList();
        }
        // A HashMap holds the groups, so the order of the returned nodes does not follow the order
        // of the input rows.
        Map<String, ServiceNode> serviceNodes = new HashMap<>();
        for (DbEndpoint dbEndpoint : dbEndpoints) {
            // The endpoint is converted for every row, but the supplier runs only when the key is
            // new. Node-level fields such as state, version and capabilities therefore come from
            // the first row of each group, and differing values in later rows are dropped.
            addEndpointToServiceNode(
                serviceNodes,
                getServiceNodeKey(dbEndpoint),
                dbEndpointToServiceNodeEndpoint(dbEndpoint),
                () -> dbEndpointToServiceNode(dbEndpoint)
            );
        }
        return new ArrayList<>(serviceNodes.values());
    }

    private void addEndpointToServiceNode(Map<String, ServiceNode> serviceNodes, String serviceNodeKey, Endpoint endpoint, Supplier<ServiceNode> serviceNodeSupplier) {
        var serviceNode = serviceNodes.computeIfAbsent(serviceNodeKey, k -> serviceNodeSupplier.get()
        );
        // This add needs a mutable list, which dbEndpointToServiceNode provides by giving each new
        // node its own ArrayList.
        serviceNode.getEndpoints().add(endpoint);
    }

    private Endpoint dbEndpointToServiceNodeEndpoint(DbEndpoint dbEndpoint) {
        return Endpoint.builder()
            .port(dbEndpoint.port())
            .secure(dbEndpoint.secure())
            .paths(jsonHelper.fromString(dbEndpoint.paths()))
            .build();
    }

    private ServiceNode dbEndpointToServiceNode(DbEndpoint dbEndpoint) {
        return ServiceNode.builder()
            .serviceId(ServiceId.fromFormattedName(dbEndpoint.serviceId()))
            .nodeId(dbEndpoint.nodeId())
            .routerId(dbEndpoint.routerId())
            .state(dbEndpoint.state())
            .ip(dbEndpoint.ip())
            .version(dbEndpoint.version())
            .revision(dbEndpoint.revision())
            .availabilityZoneId(dbEndpoint.availabilityZoneId())
            .created(dbEndpoint.created())
            .lastUpdated(dbEndpoint.lastUpdated())
            .capabilities(jsonHelper.capabilitiesFromString(dbEndpoint.capabilities()))
            .endpoints(new ArrayList<>())
            .build();
    }

    private DbEndpoint toDbEndpoint(ServiceNode serviceNode, Endpoint endpoint) {
        return DbEndpoint.builder()
            .serviceId(serviceNode.getServiceId().getFormattedName())
            .nodeId(serviceNode.getNodeId())
            .routerId(serviceNode.getRouterId())
            .state(serviceNode.getState())
            .version(serviceNode.getVersion())
            .revision(serviceNode.getRevision())
            .availabilityZoneId(serviceNode.getAvailabilityZoneId())
            .created(serviceNode.getCreated())
            .lastUpdated(serviceNode.getLastUpdated() == 0L ? serviceNode.getCreated(): serviceNode.getLastUpdated())
            .ip(serviceNode.getIp())
            .port(endpoint.getPort())
            .secure(endpoint.isSecure())
            .paths(jsonHelper.toString(endpoint.getPaths()))
            .capabilities(jsonHelper.capabilitiesToString(serviceNode.getCapabilities()))
            .build();
    }

    // Endpoints sharing service, node, router and IP are grouped into one service node
    private String getServiceNodeKey(DbEndpoint dbEndpoint) {
        return dbEndpoint.serviceId() + "@!@" + dbEndpoint.nodeId() + "@!@" + dbEndpoint.routerId() + "@!@" + dbEndpoint.ip();
    }

    private static final class EndpointPathJsonHelper {

        private static final TypeReference<List<Capability>> CAPABILITIES_TYPE = new TypeReference<>() {
        };
        private final ObjectMapper jsonMapper = new ObjectMapper();

        @SneakyThrows
        List<EndpointPath> fromString(String paths) {
            // The stored text is an object with a v field and a paths field; v is read into the
            // wrapper but not checked, and only the list is returned.
            PathsWrapper wrapper =  jsonMapper.readValue(paths, PathsWrapper.class);
            return wrapper.getPaths();
        }

        @SneakyThrows
        String toString(List<EndpointPath> paths) {
            // Every write stamps v as 1; because paths is NON_EMPTY, an empty or null list writes
            // only the v field, and reading that text back returns null rather than a list.
            return jsonMapper.writeValueAsString(PathsWrapper.builder().version(1).paths(paths).build());
        }

        /**
         * Capabilities are stored as a JSON array; no capabilities are stored as null.
         */
        @SneakyThrows
        String capabilitiesToString(List<Capability> capabilities) {
            return capabilities.isEmpty() ? null : jsonMapper.writeValueAsString(capabilities);
        }

        @SneakyThrows
        List<Capability> capabilitiesFromString(String capabilities) {
            // Together with capabilitiesToString, this makes an empty list come back as null,
            // since empty is written as null and null is read as null.
            return capabilities == null ? null : jsonMapper.readValue(capabilities, CAPABILITIES_TYPE);
        }

        @Builder
        @Getter
        @JsonDeserialize(builder = PathsWrapper.PathsWrapperBuilder.class)
        private static class PathsWrapper {

            @JsonProperty("v")
        int version;

            @JsonProperty("paths")
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
        List<EndpointPath> paths;
        }
    }

}
