/*
 * Supplies the Access client facade and, optionally, a raw Access client; the tenant
 * implementation returns none.
 */
package com.jalrenor.topology.server.accessclient;

import java.util.Optional;

import org.jalrenor.access.client.AccessClient;

public interface AccessClientProvider {

    /**
     * Returns the access client.
     */
    AccessClientFacade getAccessClient();

    Optional<AccessClient> getServerBypassClient();
}
