/*
 * Fallback mapper for any Exception without a more specific mapper, producing a 500 JSON response
 * with a generic message while the full exception goes to the error log.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public class CatchAllExceptionMapper extends BaseExceptionMapper<Exception> {
    /**
     * Constant message so the exception's own text is never returned to the client.
     */
    private static final String ERROR_MESSAGE = "Unexpected error has occurred";

    @Override
    public Response toResponse(Exception exception) {
        log.error("Processing of request {} {} failed: ", request.getMethod(), uri.getRequestUri(), exception);
        return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ResponseWrapper(ErrorDto.exception(ERROR_MESSAGE)))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
