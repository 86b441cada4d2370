/*
 * Unchecked exception that wraps an underlying cause together with a message.
 */
package com.jalrenor.topology.server.topology.client;

public class TopologyRouterClientException extends RuntimeException {
    public TopologyRouterClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
