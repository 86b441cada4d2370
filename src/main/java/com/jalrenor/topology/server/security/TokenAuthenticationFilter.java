package com.jalrenor.topology.server.security;

import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.JerseyFilterPriority;
import com.jalrenor.topology.server.ServerBypassHelper;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

import lombok.extern.slf4j.Slf4j;

/**
 * Authenticates the bearer token of a REST request. A request without an Authorization header
 * goes on without principal, and the resources decide; a header without an accepted bearer token
 * ends the request with 401 (UnauthorizedException).
 */
@Slf4j
@Priority(JerseyFilterPriority.AUTHENTICATION_PRIORITY)
public class TokenAuthenticationFilter implements ContainerRequestFilter {
    private static final String BEARER_AUTH = "Bearer";

    private final TokenAuthenticationService tokenAuthenticationService;
    private final ConfigurationProvider configurationProvider;

    @Inject
    public TokenAuthenticationFilter(TokenAuthenticationService tokenAuthenticationService,
                                     ConfigurationProvider configurationProvider) {
        this.tokenAuthenticationService = tokenAuthenticationService;
        this.configurationProvider = configurationProvider;
    }

    /**
     * The accepted principal becomes the request's SecurityContext principal, and its name the
     * request property that the request log reads (a servlet request attribute).
     */
    @Override
    public void filter(ContainerRequestContext requestContext) {
        String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        // blank counts as absent, as for TopologyHeadersFilter
        if (StringUtils.isBlank(authHeader)) {
            log.trace("No Authorization header: request goes on unauthenticated");
            return;
        }
        String token = TokenHelper.extractBearerToken(authHeader);
        TokenPrincipal principal = isSaasServerBypassEndpoint(requestContext)
                ? tokenAuthenticationService.authenticateServerBypassToken(token)
                : tokenAuthenticationService.authenticate(token);
        boolean secure = "https".equalsIgnoreCase(requestContext.getUriInfo().getRequestUri().getScheme());
        requestContext.setSecurityContext(new TokenSecurityContext(principal, secure));
        requestContext.setProperty(TokenAuthenticationService.REQUEST_PROP_USERNAME, principal.getName());
    }

    /**
     * On SaaS the metrics endpoints take server-bypass tokens.
     */
    private boolean isSaasServerBypassEndpoint(ContainerRequestContext requestContext) {
        return configurationProvider.isSaas() &&
                ServerBypassHelper.isServerBypassEndpoint(requestContext.getUriInfo().getPath());
    }

    /**
     * No roles: authorization is AuthorizationService's.
     */
    private record TokenSecurityContext(TokenPrincipal principal, boolean secure) implements SecurityContext {
        @Override
        public Principal getUserPrincipal() {
            return principal;
        }

        @Override
        public boolean isUserInRole(String role) {
            return false;
        }

        @Override
        public boolean isSecure() {
            return secure;
        }

        @Override
        public String getAuthenticationScheme() {
            return BEARER_AUTH;
        }
    }
}
