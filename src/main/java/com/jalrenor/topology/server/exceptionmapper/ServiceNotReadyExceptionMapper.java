/*
 * Maps a ServiceNotReadyException to a 503 JSON response with the exception's message, logging
 * method and URI as a warning and the stack trace only at debug.
 */
package com.jalrenor.topology.server.exceptionmapper;

import com.jalrenor.topology.server.utils.ServiceNotReadyException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Provider
@Slf4j
public class ServiceNotReadyExceptionMapper extends BaseExceptionMapper<ServiceNotReadyException> {

    @Override
    public Response toResponse(ServiceNotReadyException exception) {
        log.warn("Processing of request {} {} failed: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage());
        log.debug("Processing of request failed", exception);
        // 503 marks the failure as temporary, so clients can retry later.
        return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                .entity(new ResponseWrapper(ErrorDto.exception(exception.getMessage())))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

}
