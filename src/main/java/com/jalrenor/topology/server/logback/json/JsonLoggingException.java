/*
 * Unchecked exception carrying a message and the throwable that caused it.
 */
package com.jalrenor.topology.server.logback.json;

public class JsonLoggingException extends RuntimeException {

    public JsonLoggingException(String message, Throwable cause) {
        super(message, cause);
    }
}
