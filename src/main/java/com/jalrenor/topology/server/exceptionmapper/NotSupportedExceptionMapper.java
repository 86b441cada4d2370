/*
 * Reports a NotSupportedException as a validation error with the exception's message and response
 * status, normally 415 for an unsupported request media type.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class NotSupportedExceptionMapper extends BaseJaxRsExceptionMapper<NotSupportedException> {

    @Override
    protected Response buildResponse(NotSupportedException exception) {
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.validationError(exception, null));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).type(MediaType.APPLICATION_JSON).build();
    }

}
