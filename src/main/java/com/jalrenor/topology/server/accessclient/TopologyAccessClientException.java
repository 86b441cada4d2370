/*
 * Unchecked wrapper for failures while creating or joining the Access client, keeping the cause.
 */
package com.jalrenor.topology.server.accessclient;

public class TopologyAccessClientException extends RuntimeException {
    public TopologyAccessClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
