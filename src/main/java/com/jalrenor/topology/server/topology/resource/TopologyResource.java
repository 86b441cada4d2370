/*
 * Serves the v1/topology REST endpoints for reading the service topology and for removing one node
 * of a service. A read first checks the caller's role, using a stricter
 * service-admin-or-McInternal check when the configuration reports SaaS mode. It then fetches
 * nodes from TopologyService and maps them through the shared TopologyResponseMapper. The caller's
 * role decides whether endpoints appear in the response, and the enriched flag decides whether
 * version and revision are kept. A delete needs service-admin rights and a well-formed service id,
 * and answers 204 with caching disabled.
 */
package com.jalrenor.topology.server.topology.resource;

import static com.jalrenor.topology.server.topology.resource.TopologyResponseMapper.MAPPER;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.security.AuthorizationService;
import com.jalrenor.topology.server.security.TokenPrincipal;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.topology.service.TopologyService;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.text.MessageFormat;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
@Path("v1/topology")
public class TopologyResource {

    private static final String APPLICATION_JSON_UTF_8 = "application/json; charset=UTF-8";
    /**
     * Built once when the class loads and reused for every delete response.
     */
    private static final CacheControl CACHE_CONTROL = getCacheControl();
    private final TopologyService topologyService;
    private final AuthorizationService authService;
    private final ConfigurationProvider configurationProvider;

    /**
     * Both mapper variants here leave version and revision unset, and only the first copies
     * endpoints; an empty topology yields a response with an empty services list.
     */
    private static TopologyResponse toTopologyResponse(boolean includeEndpoints, List<ServiceNode> topology) {
        List<ServiceInfoResponse> serviceInfoResponses;
        if (includeEndpoints) {
            serviceInfoResponses = topology.stream().map(MAPPER::serviceNodeToServiceInfoResponse).toList();
        } else {
            serviceInfoResponses = topology.stream().map(MAPPER::toServiceInfoResponseWithoutEndpoints).toList();
        }
        return TopologyResponse.builder().services(serviceInfoResponses).build();
    }

    /**
     * Same split as the plain variant, but both mappings keep version and revision.
     */
    private static TopologyResponse toEnrichedTopologyResponse(boolean includeEndpoints, List<ServiceNode> topology) {
        List<ServiceInfoResponse> serviceInfoResponses;
        if (includeEndpoints) {
            serviceInfoResponses = topology.stream().map(MAPPER::serviceNodeToServiceInfoResponseEnriched).toList();
        } else {
            serviceInfoResponses = topology.stream().map(MAPPER::toServiceInfoResponseWithoutEndpointsEnriched).toList();
        }
        return TopologyResponse.builder().services(serviceInfoResponses).build();
    }

    /**
     * Setting both no-store and no-cache tells clients and proxies neither to keep nor to reuse
     * the delete response.
     */
    private static CacheControl getCacheControl() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return cacheControl;
    }

    @GET
    @Produces(APPLICATION_JSON_UTF_8)
    public TopologyResponse getTopology(@Context SecurityContext securityContext, @QueryParam("enriched") boolean enriched) {
        boolean isSaas = configurationProvider.isSaas();
        TokenPrincipal tokenPrincipal = getTokenPrincipal(securityContext);

        // The assertion for the current mode must pass before any topology is read.
        if (isSaas) {
            authService.assertServiceAdminOrMcInternal(tokenPrincipal);
        } else {
            authService.assertAdmin(tokenPrincipal);
        }

        List<ServiceNode> topology = topologyService.getTopology();
        // This is checked separately from the access assertion, so in non-SaaS mode an admin who
        // is neither service admin nor McInternal still gets the topology, but without endpoints.
        boolean includeEndpointsInResponse = authService.isServiceAdminOrMcInternal(tokenPrincipal);

        if (enriched) {
            return toEnrichedTopologyResponse(includeEndpointsInResponse, topology);
        }
        return toTopologyResponse(includeEndpointsInResponse, topology);
    }

    @DELETE
    @Path("{serviceId}/{nodeId}")
    public Response deleteNode(@Context SecurityContext securityContext, @PathParam("serviceId") String serviceId,
                               @PathParam("nodeId") String nodeId) {
        TokenPrincipal tokenPrincipal = getTokenPrincipal(securityContext);
        authService.assertServiceAdmin(tokenPrincipal);

        // The format is checked before fromFormattedName parses it, so a malformed id is rejected
        // with 400.
        if (!ServiceId.isServiceId(serviceId)) {
            throw new BadRequestException(MessageFormat.format("Invalid service id: {0}", serviceId));
        }
        // A false result from the service is reported as 404.
        if (!topologyService.deleteNode(ServiceId.fromFormattedName(serviceId), nodeId)) {
            throw new NotFoundException("Service not found");
        }
        return Response.noContent().cacheControl(CACHE_CONTROL).build();
    }

    /**
     * Casts whatever principal the security layer attached; a principal of another type raises
     * ClassCastException, and a null principal is passed on as null.
     */
    private TokenPrincipal getTokenPrincipal(SecurityContext securityContext) {
        return (TokenPrincipal) securityContext.getUserPrincipal();
    }
}
