/*
 * Template for WebApplicationException mappers: toResponse logs according to the status already
 * set on the exception's response, then delegates body construction to the subclass's
 * buildResponse.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public abstract class BaseJaxRsExceptionMapper<T extends WebApplicationException> extends BaseExceptionMapper<T> {

    @Override
    public Response toResponse(T exception) {
        // Statuses of 500 and above are logged as errors with the stack trace; anything lower,
        // such as 400 or 404, logs at info and keeps the trace for debug.
        if (exception.getResponse().getStatus() >= 500) {
            log.error("Processing of request {} {} failed: {}",
                    request.getMethod(), uri.getRequestUri(), exception.getMessage(), exception);
        } else {
            log.info("Processing of request {} {} failed: {}",
                    request.getMethod(), uri.getRequestUri(), exception.getMessage());
            log.debug("Processing of request failed: ", exception);
        }
        return buildResponse(exception);
    }

    protected abstract Response buildResponse(T exception);
}
