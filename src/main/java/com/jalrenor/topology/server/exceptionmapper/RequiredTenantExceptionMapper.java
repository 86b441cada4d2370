/*
 * Turns a RequiredTenantException into a 401 JSON response carrying the exception's message,
 * logging the failure only at debug level.
 */
package com.jalrenor.topology.server.exceptionmapper;

import com.jalrenor.topology.server.multitenant.RequiredTenantException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Provider
@Slf4j
public class RequiredTenantExceptionMapper extends BaseExceptionMapper<RequiredTenantException> {

    @Override
    public Response toResponse(RequiredTenantException exception) {
        log.debug("Processing of request {} {} failed",
                request.getMethod(), uri.getRequestUri(), exception);
        // Status is fixed at 401 here, regardless of anything carried by the exception.
        return Response
                .status(Response.Status.UNAUTHORIZED)
                .entity(new ResponseWrapper(ErrorDto.exception(exception.getMessage())))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

}
