/*
 * Immutable error entry serialized inside ResponseWrapper, with factory methods that fix the type
 * string (Exception, Validation, Authentication or Authorization) and take the message from a
 * string or an exception.
 */
package com.jalrenor.topology.server.exceptionmapper;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = @JsonCreator)
public class ErrorDto {
    public static final String TYPE_EXCEPTION = "Exception";
    public static final String TYPE_VALIDATION = "Validation";
    public static final String TYPE_AUTHENTICATION = "Authentication";
    public static final String TYPE_AUTHORIZATION = "Authorization";

    String type;
    String message;
    /**
     * Extra items such as per-field violation messages; only validationError sets it, every other
     * factory leaves it null.
     */
    Object[] details;

    public static ErrorDto validationError(String message, Object[] details) {
        return new ErrorDto(TYPE_VALIDATION, message, details);
    }

    /**
     * Uses only the exception's message, which may be null.
     */
    public static ErrorDto validationError(Exception e, Object[] details) {
        return validationError(e.getMessage(), details);
    }

    public static ErrorDto exception(Exception e) {
        return exception(e.getMessage());
    }

    public static ErrorDto exception(String message) {
        return new ErrorDto(TYPE_EXCEPTION, message, null);
    }

    public static ErrorDto authenticationError(Exception e) {
        return new ErrorDto(TYPE_AUTHENTICATION, e.getMessage(), null);
    }

    public static ErrorDto authorizationError(Exception e) {
        return new ErrorDto(TYPE_AUTHORIZATION, e.getMessage(), null);
    }

}
