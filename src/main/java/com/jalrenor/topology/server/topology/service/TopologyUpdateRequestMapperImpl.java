/*
 * Builds a TopologyUpdateServiceRequest from a ServiceNode, copying most fields directly and
 * converting the service id through TopologyBaseMapper. Endpoint lists are converted element by
 * element through map(Endpoint). Each endpoint's path list is read twice, once into detailed path
 * objects and once into plain strings. A null input, whether a node, an endpoint, a path or a
 * list, yields null rather than an empty value.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.server.topology.client.TopologyUpdateRequest;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.utils.TopologyBaseMapper;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class TopologyUpdateRequestMapperImpl implements TopologyUpdateRequestMapper {

  /**
   * Fetched from the MapStruct factory when the mapper is created; it is used only to convert the
   * service id.
   */
  private final TopologyBaseMapper topologyBaseMapper = Mappers.getMapper(TopologyBaseMapper.class);

  @Override
  public TopologyUpdateRequest.TopologyUpdateServiceRequest serviceNodeToTopologyUpdateServiceRequest(ServiceNode sourceNode) {
    if (sourceNode == null) {
      return null;
    }

    TopologyUpdateRequest.TopologyUpdateServiceRequest.TopologyUpdateServiceRequestBuilder topologyUpdateServiceRequest = TopologyUpdateRequest.TopologyUpdateServiceRequest.builder();

    // The stored lastUpdated time becomes the request's lastHeartbeat, as the interface's @Mapping
    // declares.
    topologyUpdateServiceRequest.lastHeartbeat(sourceNode.getLastUpdated());
    topologyUpdateServiceRequest.serviceId(topologyBaseMapper.serviceIdMap(sourceNode.getServiceId()));
    topologyUpdateServiceRequest.nodeId(sourceNode.getNodeId());
    topologyUpdateServiceRequest.routerId(sourceNode.getRouterId());
    topologyUpdateServiceRequest.ip(sourceNode.getIp());
    topologyUpdateServiceRequest.state(sourceNode.getState());
    topologyUpdateServiceRequest.version(sourceNode.getVersion());
    topologyUpdateServiceRequest.revision(sourceNode.getRevision());
    topologyUpdateServiceRequest.created(sourceNode.getCreated());
    // A null endpoint list stays null in the request instead of becoming an empty list.
    topologyUpdateServiceRequest.endpoints(endpointListToEndpointList(sourceNode.getEndpoints()));

    return topologyUpdateServiceRequest.build();
  }

  @Override
  public TopologyUpdateRequest.TopologyUpdateServiceRequest.Endpoint map(Endpoint ep) {
    if (ep == null) {
      return null;
    }

    TopologyUpdateRequest.TopologyUpdateServiceRequest.Endpoint.EndpointBuilder endpoint = TopologyUpdateRequest.TopologyUpdateServiceRequest.Endpoint.builder();

    // For paths "/a" and "/b", detailedPaths gets two path objects holding "/a" and "/b", and
    // paths gets the strings "/a" and "/b", both in source order.
    endpoint.detailedPaths(endpointPathListToEndpointPathList(ep.getPaths()));
    endpoint.port(ep.getPort());
    endpoint.secure(ep.isSecure());
    endpoint.paths(endpointPathListToStringList(ep.getPaths()));

    return endpoint.build();
  }

  protected List<TopologyUpdateRequest.TopologyUpdateServiceRequest.Endpoint> endpointListToEndpointList(
    List<Endpoint> list) {
    if (list == null) {
      return null;
    }

    // The result is sized to the input and keeps its order; a null element maps to a null entry
    // instead of being dropped.
    List<TopologyUpdateRequest.TopologyUpdateServiceRequest.Endpoint> list1 = new ArrayList<>(list.size());
    for (Endpoint endpoint : list) {
      list1.add(map(endpoint));
    }

    return list1;
  }

  protected TopologyUpdateRequest.TopologyUpdateServiceRequest.EndpointPath endpointPathToEndpointPath(EndpointPath endpointPath) {
    if (endpointPath == null) {
      return null;
    }

    TopologyUpdateRequest.TopologyUpdateServiceRequest.EndpointPath.EndpointPathBuilder endpointPath1 = TopologyUpdateRequest.TopologyUpdateServiceRequest.EndpointPath.builder();

    // Only the path string is copied into the new object.
    endpointPath1.path(endpointPath.getPath());

    return endpointPath1.build();
  }

  protected List<TopologyUpdateRequest.TopologyUpdateServiceRequest.EndpointPath> endpointPathListToEndpointPathList(List<EndpointPath> list) {
    if (list == null) {
      return null;
    }

    List<TopologyUpdateRequest.TopologyUpdateServiceRequest.EndpointPath> list1 = new ArrayList<>(list.size());
    for (EndpointPath endpointPath : list) {
      list1.add(endpointPathToEndpointPath(endpointPath));
    }

    return list1;
  }

  protected List<String> endpointPathListToStringList(List<EndpointPath> list) {
    if (list == null) {
      return null;
    }

    List<String> list1 = new ArrayList<>(list.size());
    for (EndpointPath endpointPath : list) {
      // This delegates to the interface's default map(EndpointPath), which returns the element's
      // getPath value.
      list1.add(map(endpointPath));
    }

    return list1;
  }
}
