package com.jalrenor.topology.environment;

/**
 * Thrown when a setting or a folder it names cannot be used.
 */
public class UnprocessableConfigurationException extends RuntimeException {
    public UnprocessableConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
