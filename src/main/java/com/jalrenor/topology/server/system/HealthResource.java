/*
 * Serves JSON readiness and liveness endpoints plus a plain-text ping. Only readiness consults
 * ReadinessService, and it turns a failed check into 503; liveness and ping always answer OK.
 */
package com.jalrenor.topology.server.system;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path("v1/system")
@Produces(MediaType.APPLICATION_JSON)
@Component
@Slf4j
@RequiredArgsConstructor
public class HealthResource {

    private final ReadinessService readinessService;

    @GET
    @Path("readiness")
    public Response readiness(@QueryParam("noCache") Boolean noCache) {
        // Any supplied noCache value, true or false, is ignored apart from this warning, and an
        // absent parameter logs nothing.
        if (noCache != null) {
            log.warn("The query param 'noCache' is not supported.");
        }
        // A false check yields 503 with code UNAVAILABLE and an explanatory message. A true check
        // yields 200 with code OK and a null message.
        if (!this.readinessService.check()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(new LivenessReadinessResponse("UNAVAILABLE", "One or more of the dependent resources have failed")).build();
        }
        return Response.ok(new LivenessReadinessResponse("OK")).build();
    }

    @GET
    @Path("liveness")
    public Response liveness() {
        return Response.ok(new LivenessReadinessResponse("OK")).build();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("ping")
    public String ping() {
        return "OK\n";
    }
}
