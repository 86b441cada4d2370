/*
 * Builds an authentication error for UnauthorizedException, using the status already set on the
 * exception's response; logging comes from BaseJaxRsExceptionMapper.
 */
package com.jalrenor.topology.server.exceptionmapper;

import com.jalrenor.topology.server.security.UnauthorizedException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnauthorizedExceptionMapper extends BaseJaxRsExceptionMapper<UnauthorizedException> {

    @Override
    protected Response buildResponse(UnauthorizedException exception) {
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.authenticationError(exception));
        return Response.status(exception.getResponse().getStatus()).entity(responseWrapper).type(MediaType.APPLICATION_JSON).build();
    }

}
