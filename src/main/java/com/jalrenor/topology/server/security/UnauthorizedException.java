/*
 * Signals an authentication failure as a JAX-RS client error with HTTP status 401 and the given
 * message.
 */
package com.jalrenor.topology.server.security;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

public class UnauthorizedException extends ClientErrorException{
    public UnauthorizedException(String message) {
        super(message, Response.Status.UNAUTHORIZED);
    }
}
