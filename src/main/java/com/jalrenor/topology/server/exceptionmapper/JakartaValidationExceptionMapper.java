/*
 * Answers bean validation failures with 400 and a JSON validation error whose details hold one
 * readable message per constraint violation, built from the last property path node, the violation
 * message and the rejected value.
 */
package com.jalrenor.topology.server.exceptionmapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JakartaValidationExceptionMapper extends BaseExceptionMapper<ConstraintViolationException> {

    @Override
    public Response toResponse(ConstraintViolationException exception) {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), exception.getMessage(), exception);
        // Details follow the iteration order of the violation set.
        String[] details = exception.getConstraintViolations().stream()
                .map(this::toMessage)
                .toArray(String[]::new);
        ResponseWrapper responseWrapper = new ResponseWrapper(ErrorDto.validationError("Invalid input", details));
        return Response.status(Response.Status.BAD_REQUEST).entity(responseWrapper).type(MediaType.APPLICATION_JSON).build();
    }

    private String toMessage(ConstraintViolation<?> violation) {
        // Example: path create.arg0.name, message must not be blank and value empty give 'name'
        // property must not be blank. Invalid value: ''; doubled single quotes are MessageFormat's
        // escape for a literal quote.
        return MessageFormat.format("''{0}'' property {1}. Invalid value: ''{2}''",
                getPropertyName(violation.getPropertyPath()), violation.getMessage(), violation.getInvalidValue());
    }

    private String getPropertyName(Path propertyPath) {
        // Kept when the path has no nodes; otherwise the last node's name wins, and that name can
        // itself be null.
        String lastPropertyName = "<unknown>";
        for (Path.Node p : propertyPath) {
            lastPropertyName = p.getName();
        }
        return lastPropertyName;
    }

}
