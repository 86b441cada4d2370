/*
 * Stand-in for the sign-in service's client library: a failed client operation.
 */
package org.jalrenor.access.client;

public class AccessClientException extends RuntimeException {

    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
