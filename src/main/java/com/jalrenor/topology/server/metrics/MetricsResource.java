/*
 * Serves two JAX-RS GET endpoints under v1/metrics that return OpenMetrics plain text. Each
 * endpoint casts the request principal to TokenPrincipal and asks AuthorizationService to assert
 * an endpoint-specific scope. Only after that does it check whether metrics are enabled. When they
 * are enabled, it delegates to MetricsService: the root path asks for all metrics and /application
 * asks for application metrics only. When they are disabled, it returns an empty string.
 */
package com.jalrenor.topology.server.metrics;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.MetricsConfiguration;
import com.jalrenor.topology.server.security.AuthorizationService;
import com.jalrenor.topology.server.security.TokenPrincipal;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

@Path("v1/metrics")
public class MetricsResource {

    private final MetricsService metricsService;
    private final MetricsConfiguration configuration;
    private final AuthorizationService authorizationService;

    @Inject
    public MetricsResource(MetricsService metricsService, ConfigurationProvider configurationProvider, AuthorizationService authorizationService) {
        this.metricsService = metricsService;
        this.configuration = configurationProvider.getMetricsConfiguration();
        this.authorizationService = authorizationService;
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getOpenMetrics(@Context SecurityContext securityContext) {
        TokenPrincipal tokenPrincipal = getTokenPrincipal(securityContext);
        authorizationService.assertHasScope(tokenPrincipal, "system:metrics:r");
        // This guard matters because MetricsService builds its collector only when metrics are
        // enabled, so calling it while disabled would dereference a null collector.
        if (configuration.isEnabled()) {
            return metricsService.getOpenMetrics(false);
        }
        return "";
    }

    @GET
    @Path("/application")
    @Produces(MediaType.TEXT_PLAIN)
    public String getApplicationMetrics(@Context SecurityContext securityContext) {
        TokenPrincipal tokenPrincipal = getTokenPrincipal(securityContext);
        authorizationService.assertHasScope(tokenPrincipal, "system:application-metrics:r");
        if (configuration.isEnabled()) {
            return metricsService.getOpenMetrics(true);
        }
        return "";
    }

    private TokenPrincipal getTokenPrincipal(SecurityContext securityContext) {
        // The cast expects the security layer to have installed a TokenPrincipal. Any other
        // principal type throws ClassCastException, and a missing principal passes null to
        // assertHasScope.
        return (TokenPrincipal) securityContext.getUserPrincipal();
    }
}
