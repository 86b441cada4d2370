/*
 * Generic mapper for any WebApplicationException not claimed by a more specific mapper, returning
 * the exception's own status with its message as an Exception-type error.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Provider
@Slf4j
public class JaxRsExceptionMapper extends BaseJaxRsExceptionMapper<WebApplicationException> {

    @Override
    protected Response buildResponse(WebApplicationException exception) {
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.exception(exception));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).type(MediaType.APPLICATION_JSON).build();
    }

}
