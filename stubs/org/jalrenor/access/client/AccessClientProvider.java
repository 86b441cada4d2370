/*
 * Stand-in for the sign-in service's client library: hands out the current client.
 */
package org.jalrenor.access.client;

@FunctionalInterface
public interface AccessClientProvider {

    AccessClient getAccessClient();
}
