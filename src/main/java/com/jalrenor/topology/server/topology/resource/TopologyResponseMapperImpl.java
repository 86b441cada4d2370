/*
 * Converts topology model objects (service nodes, their capabilities, endpoints and endpoint
 * paths) into the nested ServiceInfoResponse builder objects returned by the resource layer. Four
 * public entry points build a service response. The Enriched pair also copies version and
 * revision, and each pair has one variant that includes endpoints and one that leaves them out.
 * Each entry point hands nested collections to protected list helpers, which convert elements one
 * by one through per-element methods. Every method returns null for a null input rather than an
 * empty response, and the instance holds no state apart from the shared base mapper used for
 * service ids.
 */
package com.jalrenor.topology.server.topology.resource;

import com.jalrenor.topology.server.topology.model.Capability;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.utils.TopologyBaseMapper;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class TopologyResponseMapperImpl implements TopologyResponseMapper {

    /**
     * Obtained once per mapper instance through MapStruct's Mappers factory and reused by every
     * service-level method to convert the service id.
     */
    private final TopologyBaseMapper topologyBaseMapper = Mappers.getMapper(TopologyBaseMapper.class);

    /**
     * Fullest service conversion: every copied field, including version, revision, capabilities
     * and endpoints, is set on the builder before build.
     */
    @Override
    public ServiceInfoResponse serviceNodeToServiceInfoResponseEnriched(ServiceNode service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        // The model's lastUpdated timestamp is exposed to clients under the name lastHeartbeat.
        serviceInfoResponse.lastHeartbeat(service.getLastUpdated());
        // The id is not copied directly but converted by the base mapper, so its response type
        // depends on serviceIdMap.
        serviceInfoResponse.serviceId(topologyBaseMapper.serviceIdMap(service.getServiceId()));
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        // Only the two Enriched methods set version and revision; the other two leave these
        // builder fields at their defaults.
        serviceInfoResponse.version(service.getVersion());
        serviceInfoResponse.revision(service.getRevision());
        serviceInfoResponse.availabilityZoneId(service.getAvailabilityZoneId());
        serviceInfoResponse.created(service.getCreated());
        // A null capability list stays null in the response instead of becoming an empty list.
        serviceInfoResponse.capabilities(capabilityListToCapabilityResponseList(service.getCapabilities()));
        serviceInfoResponse.multiTenantServiceName(service.getMultiTenantServiceName());
        serviceInfoResponse.canary(service.getCanary());
        // Endpoints are converted last, through the list helper, which calls
        // endpointToEndpointResponse for each element.
        serviceInfoResponse.endpoints(endpointListToEndpointResponseList(service.getEndpoints()));

        return serviceInfoResponse.build();
    }

    /**
     * Same as the enriched conversion except that endpoints are never set, so the response carries
     * version and revision but no endpoint data.
     */
    @Override
    public ServiceInfoResponse toServiceInfoResponseWithoutEndpointsEnriched(ServiceNode service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        serviceInfoResponse.lastHeartbeat(service.getLastUpdated());
        serviceInfoResponse.serviceId(topologyBaseMapper.serviceIdMap(service.getServiceId()));
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        serviceInfoResponse.version(service.getVersion());
        serviceInfoResponse.revision(service.getRevision());
        serviceInfoResponse.availabilityZoneId(service.getAvailabilityZoneId());
        serviceInfoResponse.created(service.getCreated());
        serviceInfoResponse.capabilities(capabilityListToCapabilityResponseList(service.getCapabilities()));
        serviceInfoResponse.multiTenantServiceName(service.getMultiTenantServiceName());
        serviceInfoResponse.canary(service.getCanary());

        return serviceInfoResponse.build();
    }

    /**
     * Copies the same fields as the enriched variant, including endpoints, but skips version and
     * revision.
     */
    @Override
    public ServiceInfoResponse serviceNodeToServiceInfoResponse(ServiceNode service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        serviceInfoResponse.lastHeartbeat(service.getLastUpdated());
        serviceInfoResponse.serviceId(topologyBaseMapper.serviceIdMap(service.getServiceId()));
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        serviceInfoResponse.availabilityZoneId(service.getAvailabilityZoneId());
        serviceInfoResponse.created(service.getCreated());
        serviceInfoResponse.capabilities(capabilityListToCapabilityResponseList(service.getCapabilities()));
        serviceInfoResponse.multiTenantServiceName(service.getMultiTenantServiceName());
        serviceInfoResponse.canary(service.getCanary());
        serviceInfoResponse.endpoints(endpointListToEndpointResponseList(service.getEndpoints()));

        return serviceInfoResponse.build();
    }

    /**
     * Builds an endpoint response in which the single source path list feeds two fields, one as
     * structured path objects and one as plain strings.
     */
    @Override
    public ServiceInfoResponse.EndpointResponse endpointToEndpointResponse(Endpoint endpoint) {
        if (endpoint == null) {
            return null;
        }

        ServiceInfoResponse.EndpointResponse.EndpointResponseBuilder endpointResponse = ServiceInfoResponse.EndpointResponse.builder();

        // Both path fields read endpoint.getPaths() independently. A null path list therefore
        // makes both null, and a list of three paths gives three entries in each.
        endpointResponse.detailedPaths(endpointPathListToEndpointPathResponseList(endpoint.getPaths()));
        endpointResponse.port(endpoint.getPort());
        // The boolean getter isSecure maps to the secure field.
        endpointResponse.secure(endpoint.isSecure());
        endpointResponse.paths(endpointPathListToStringList(endpoint.getPaths()));

        return endpointResponse.build();
    }

    /**
     * Smallest service view: neither endpoints nor version and revision are set, while
     * capabilities are still converted.
     */
    @Override
    public ServiceInfoResponse toServiceInfoResponseWithoutEndpoints(ServiceNode service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        serviceInfoResponse.lastHeartbeat(service.getLastUpdated());
        serviceInfoResponse.serviceId(topologyBaseMapper.serviceIdMap(service.getServiceId()));
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        serviceInfoResponse.availabilityZoneId(service.getAvailabilityZoneId());
        serviceInfoResponse.created(service.getCreated());
        serviceInfoResponse.capabilities(capabilityListToCapabilityResponseList(service.getCapabilities()));
        serviceInfoResponse.multiTenantServiceName(service.getMultiTenantServiceName());
        serviceInfoResponse.canary(service.getCanary());

        return serviceInfoResponse.build();
    }

    /**
     * Keeps null distinct from empty: a null list returns null, and an empty list returns a new
     * empty list. Null elements are kept as null entries because the element converter returns
     * null for them, so output size always equals input size.
     */
    protected List<ServiceInfoResponse.EndpointResponse> endpointListToEndpointResponseList(List<Endpoint> list) {
        if (list == null) {
            return null;
        }

        // The capacity is presized to the input size since exactly one output element is added per
        // input element.
        List<ServiceInfoResponse.EndpointResponse> list1 = new ArrayList<ServiceInfoResponse.EndpointResponse>(list.size());
        for (Endpoint endpoint : list) {
            list1.add(endpointToEndpointResponse(endpoint));
        }

        return list1;
    }

    /**
     * Copies path, role and description one to one, and returns null for a null capability.
     */
    protected ServiceInfoResponse.CapabilityResponse capabilityToCapabilityResponse(Capability capability) {
        if (capability == null) {
            return null;
        }

        ServiceInfoResponse.CapabilityResponse.CapabilityResponseBuilder capabilityResponse = ServiceInfoResponse.CapabilityResponse.builder();

        capabilityResponse.path(capability.getPath());
        capabilityResponse.role(capability.getRole());
        capabilityResponse.description(capability.getDescription());

        return capabilityResponse.build();
    }

    /**
     * Follows the same rules as the endpoint list helper: null in gives null out, and element
     * order and count are preserved, null entries included.
     */
    protected List<ServiceInfoResponse.CapabilityResponse> capabilityListToCapabilityResponseList(List<Capability> list) {
        if (list == null) {
            return null;
        }

        List<ServiceInfoResponse.CapabilityResponse> list1 = new ArrayList<ServiceInfoResponse.CapabilityResponse>(list.size());
        for (Capability capability : list) {
            list1.add(capabilityToCapabilityResponse(capability));
        }

        return list1;
    }

    /**
     * Only the path field is carried over into the structured path response.
     */
    protected ServiceInfoResponse.EndpointPathResponse endpointPathToEndpointPathResponse(EndpointPath endpointPath) {
        if (endpointPath == null) {
            return null;
        }

        ServiceInfoResponse.EndpointPathResponse.EndpointPathResponseBuilder endpointPathResponse = ServiceInfoResponse.EndpointPathResponse.builder();

        endpointPathResponse.path(endpointPath.getPath());

        return endpointPathResponse.build();
    }

    /**
     * Produces the detailedPaths list, one response object per source path, in source order.
     */
    protected List<ServiceInfoResponse.EndpointPathResponse> endpointPathListToEndpointPathResponseList(List<EndpointPath> list) {
        if (list == null) {
            return null;
        }

        List<ServiceInfoResponse.EndpointPathResponse> list1 = new ArrayList<ServiceInfoResponse.EndpointPathResponse>(list.size());
        for (EndpointPath endpointPath : list) {
            list1.add(endpointPathToEndpointPathResponse(endpointPath));
        }

        return list1;
    }

    /**
     * Produces the flat paths list. Each element goes through map, which this class does not
     * declare, so it comes from the implemented TopologyResponseMapper interface.
     */
    protected List<String> endpointPathListToStringList(List<EndpointPath> list) {
        if (list == null) {
            return null;
        }

        List<String> list1 = new ArrayList<String>(list.size());
        for (EndpointPath endpointPath : list) {
            list1.add(map(endpointPath));
        }

        return list1;
    }
}
