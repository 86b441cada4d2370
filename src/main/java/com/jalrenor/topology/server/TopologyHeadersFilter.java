/*
 * Adds the service's identification and security headers to API responses after the resource has
 * run. Headers are skipped on SaaS metrics bypass paths. Otherwise they are added when
 * configuration forces them, or when the response is neither 401 nor a server error and the
 * request carried an Authorization header.
 */
package com.jalrenor.topology.server;

import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

public class TopologyHeadersFilter implements ContainerResponseFilter {

    private final TopologyHeadersProvider headerProvider;
    private final ConfigurationProvider configurationProvider;

    @Inject
    public TopologyHeadersFilter(TopologyHeadersProvider headersProvider, ConfigurationProvider configurationProvider) {
        this.headerProvider = headersProvider;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        if (isSaasServerBypassEndpoint(requestContext)) {
            return;
        }

        // && binds tighter than ||, so exposeApplicationHeaders alone is enough. Otherwise, a 404
        // with credentials gets the headers, while a 401, a 503 or an anonymous 200 gets none.
        if (configurationProvider.exposeApplicationHeaders() ||
                areTopologyHeadersNeeded(responseContext) && !isAnonymous(requestContext)) {
            // putSingle replaces any value already set for the same header.
            headerProvider.getTopologyResponseHeaders().forEach(
                    (key, value) -> responseContext.getHeaders().putSingle(key, value));
        }
    }

    private boolean isAnonymous(ContainerRequestContext requestContext) {
        // request is considered anonymous when authorization header has not been used
        return StringUtils.isBlank(requestContext.getHeaderString(HttpHeaders.AUTHORIZATION));
    }

    private boolean isSaasServerBypassEndpoint(ContainerRequestContext requestContext) {
        return configurationProvider.isSaas() &&
                ServerBypassHelper.isServerBypassEndpoint(requestContext.getUriInfo().getPath());
    }

    private boolean areTopologyHeadersNeeded(ContainerResponseContext response) {
        return (response.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode()) &&
                (response.getStatus() < Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
}
