package com.jalrenor.topology.server.utils;

/**
 * Thrown when a service is not ready.
 */
public class ServiceNotReadyException extends RuntimeException {
    public ServiceNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * This form leaves the cause null, so getCause() returns null.
     */
    public ServiceNotReadyException(String message) {
        this(message, null);
    }
}
