/*
 * Converts a JAX-RS BadRequestException into a JSON validation error, keeping the status carried
 * by the exception's own response; logging comes from BaseJaxRsExceptionMapper.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Provider
@Slf4j
public class BadRequestExceptionMapper extends BaseJaxRsExceptionMapper<BadRequestException> {

    @Override
    protected Response buildResponse(BadRequestException exception) {
        // No details are passed, so the error holds only type and message.
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.validationError(exception, null));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).type(MediaType.APPLICATION_JSON).build();
    }

}
