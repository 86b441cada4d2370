/*
 * Maps a ForbiddenException to a JSON authorization error, keeping the exception's response
 * status, normally 403.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class ForbiddenExceptionMapper extends BaseJaxRsExceptionMapper<ForbiddenException> {

    @Override
    protected Response buildResponse(ForbiddenException exception) {
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.authorizationError(exception));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).type(MediaType.APPLICATION_JSON).build();
    }

}
