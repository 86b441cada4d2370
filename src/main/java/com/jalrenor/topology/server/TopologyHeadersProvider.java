/*
 * Builds the fixed set of response headers: the service id, a server header carrying the version,
 * and the frame and transport security headers. A new immutable map is built on each call, so the
 * service id is looked up every time.
 */
package com.jalrenor.topology.server;

import com.jalrenor.topology.server.config.ServiceIdProvider;

import java.text.MessageFormat;
import java.util.Map;

public class TopologyHeadersProvider {

    public static final String SERVICE_ID_HEADER = "X-JFrog-Service-Id";
    public static final String NODE_ID_HEADER = "X-Jfrog-Node-Id";

    public static final String SERVER_HEADER_VALUE = "topology/{0}";
    public static final String X_FRAME_OPTIONS_HEADER_VALUE = "DENY";
    public static final String STRICT_TRANSPORT_SECURITY_HEADER_VALUE = "max-age=31536000; includeSubDomains";

    public static final String STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";
    public static final String X_FRAME_OPTIONS = "X-Frame-Options";
    /**
     * HTTP header names are case-insensitive, so this uppercase form still acts as the Server
     * header.
     */
    public static final String SERVER = "SERVER";

    private final String version;
    private final ServiceIdProvider serviceIdProvider;


    public TopologyHeadersProvider(String version, ServiceIdProvider serviceIdProvider) {
        this.version = version;
        this.serviceIdProvider = serviceIdProvider;
    }

    public Map<String, String> getTopologyResponseHeaders() {
        // Map.of throws NullPointerException on a null value, so a null formatted service id fails
        // here. For version "1.2.3" the server value is "topology/1.2.3".
        return Map.of(
            SERVICE_ID_HEADER,
                getTopologyServiceId(),
            SERVER,
                MessageFormat.format(SERVER_HEADER_VALUE, getTopologyVersion()),
            X_FRAME_OPTIONS,
                X_FRAME_OPTIONS_HEADER_VALUE,
            STRICT_TRANSPORT_SECURITY,
                STRICT_TRANSPORT_SECURITY_HEADER_VALUE
        );
    }

    private String getTopologyServiceId() {
        return this.serviceIdProvider.getServiceId().getFormattedName();
    }

    private String getTopologyVersion() {
        return version;
    }
}
