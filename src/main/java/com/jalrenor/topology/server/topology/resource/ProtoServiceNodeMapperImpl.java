/*
 * Implements ProtoServiceNodeMapper with explicit loops. The list method maps each ServiceInfo
 * through the single-item method, which maps its endpoints through the interface's default
 * endpoint converter. A null input at any level produces null rather than an empty result.
 */
package com.jalrenor.topology.server.topology.resource;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.utils.TopologyBaseMapper;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class ProtoServiceNodeMapperImpl implements ProtoServiceNodeMapper {

	/**
	 * Used only to convert the service id.
	 */
	private final TopologyBaseMapper topologyBaseMapper = Mappers.getMapper( TopologyBaseMapper.class );

	@Override
	public List<ServiceNode> grpcServiceInfoListToServiceNodeList(List<Serviceregistry.ServiceInfo> serviceInfoList) {
		if ( serviceInfoList == null ) {
			return null;
		}

		// The list is presized to the input count and keeps input order. A null element becomes a
		// null entry, because the single-item method returns null for it.
		List<ServiceNode> list = new ArrayList<ServiceNode>( serviceInfoList.size() );
		for ( Serviceregistry.ServiceInfo serviceInfo : serviceInfoList ) {
			list.add( grpcServiceInfoToServiceNode( serviceInfo ) );
		}

		return list;
	}

	@Override
	public ServiceNode grpcServiceInfoToServiceNode(Serviceregistry.ServiceInfo serviceInfo) {
		if ( serviceInfo == null ) {
			return null;
		}

		ServiceNode.Builder serviceNode = ServiceNode.builder();

		serviceNode.endpoints( endpointListToEndpointList( serviceInfo.getEndpointsList() ) );
		serviceNode.serviceId( topologyBaseMapper.serviceIdMap( serviceInfo.getServiceId() ) );
		serviceNode.nodeId( serviceInfo.getNodeId() );
		serviceNode.routerId( serviceInfo.getRouterId() );
		// State is left unset when the enum getter returns null. Otherwise the constant's name is
		// stored as a string.
		if ( serviceInfo.getState() != null ) {
			serviceNode.state( serviceInfo.getState().name() );
		}
		serviceNode.version( serviceInfo.getVersion() );
		serviceNode.revision( serviceInfo.getRevision() );
		serviceNode.ip( serviceInfo.getIp() );
		serviceNode.availabilityZoneId( serviceInfo.getAvailabilityZoneId() );

		// Every node gets 1 here, matching the interface's expressions, whatever the message
		// holds.
		serviceNode.created( 1L );
		serviceNode.lastUpdated( 1L );

		return serviceNode.build();
	}

	protected List<Endpoint> endpointListToEndpointList(List<Serviceregistry.Endpoint> list) {
		if ( list == null ) {
			return null;
		}

		List<Endpoint> list1 = new ArrayList<Endpoint>( list.size() );
		for ( Serviceregistry.Endpoint endpoint : list ) {
			list1.add( grpcServiceRegistryEndpointToServiceNodeEndpoint( endpoint ) );
		}

		return list1;
	}
}
