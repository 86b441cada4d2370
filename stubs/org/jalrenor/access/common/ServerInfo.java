/*
 * Stand-in for the sign-in service's client library: what a client tells about the server it
 * runs in.
 */
package org.jalrenor.access.common;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ServerInfo {
    String server;
    String serverVersion;
    String serverRevision;
}
