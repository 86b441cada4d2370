/*
 * JSON envelope for responses that holds either a data payload or an array of errors.
 */
package com.jalrenor.topology.server.exceptionmapper;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ResponseWrapper {

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    Object data;

    /**
     * Omitted from the JSON when null or empty.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    ErrorDto[] errors;

    /**
     * Routes the argument by type: a single ErrorDto becomes a one-element errors array, an
     * ErrorDto[] is used as is, and anything else becomes data, so this constructor never sets
     * both fields.
     */
    public ResponseWrapper(Object data) {
        if (data instanceof ErrorDto) {
            errors = new ErrorDto[]{(ErrorDto) data};
        } else if (data instanceof ErrorDto[]) {
            errors = (ErrorDto[]) data;
        } else {
            this.data = data;
        }
    }

    @JsonGetter
    public Object getData() {
        return data;
    }

    @JsonSetter
    public void setData(Object data) {
        this.data = data;
    }

    @JsonGetter
    public ErrorDto[] getErrors() {
        return errors;
    }

}
