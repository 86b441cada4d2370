/*
 * Maps an AccessClientHttpException to a 500 JSON response; the status and message that Access
 * returned are logged at error level but replaced in the body by a fixed generic message.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClientHttpException;

@Provider
@Slf4j
public class AccessClientHttpExceptionMapper extends BaseExceptionMapper<AccessClientHttpException> {
    /**
     * Fixed text sent to clients so the upstream error detail stays in the logs.
     */
    private static final String ERROR_MESSAGE = "Unexpected error has occurred in JFrog Access";

    @Override
    public Response toResponse(AccessClientHttpException exception) {
        log.error("Processing of request {} {} failed because JFrog Access answered {} {}",
                request.getMethod(), uri.getRequestUri(), exception.getStatusCode(), exception.getExceptionMessage());
        // Full stack trace is logged only at debug.
        log.debug("Processing of request {} {} failed", request.getMethod(), uri.getRequestUri(), exception);
        return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ResponseWrapper(ErrorDto.exception(ERROR_MESSAGE)))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
