/*
 * Unchecked exception for storage failures that keeps a message and its cause.
 */
package com.jalrenor.topology.server;

public class TopologyStorageException extends RuntimeException {
    public TopologyStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
