/*
 * Common superclass for the exception mappers, giving each the request and URI info they use to
 * log the failing method and path.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
public abstract class BaseExceptionMapper<T extends Exception> implements ExceptionMapper<T> {
    @Context
    protected Request request;
    @Context
    protected UriInfo uri;
}
