/*
 * Stand-in for the sign-in service's client library: the sign-in service answered with an error.
 */
package org.jalrenor.access.client;

import lombok.Getter;

@Getter
public class AccessClientHttpException extends AccessClientException {
    private final int statusCode;
    /**
     * The error message of the answer.
     */
    private final String exceptionMessage;

    public AccessClientHttpException(int statusCode, String exceptionMessage) {
        super("Access answered " + statusCode + ": " + exceptionMessage);
        this.statusCode = statusCode;
        this.exceptionMessage = exceptionMessage;
    }
}
