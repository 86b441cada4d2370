/*
 * JAX-RS mapper that turns an AccessClientException into a 500 JSON response whose error carries
 * the exception's own message, logging method and URI as a warning and the stack trace only at
 * debug.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClientException;

@Provider
@Slf4j
public class AccessClientExceptionMapper extends BaseExceptionMapper<AccessClientException> {
    @Override
    public Response toResponse(AccessClientException exception) {
        log.warn("Processing of request {} {} failed due to Access service error: {}",
                request.getMethod(), uri.getRequestUri(), exception.getMessage());
        log.debug("Processing of request {} {} failed due to Access service error",
                request.getMethod(), uri.getRequestUri(), exception);
        // Unlike the HTTP variant, this exposes the client exception's message to the caller.
        return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ResponseWrapper(ErrorDto.exception(exception.getMessage())))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
