/*
 * Stand-in for the shared commons library: supplies the trace headers of an outgoing HTTP call.
 */
package org.jalrenor.common.opentracing;

import java.util.Map;

public interface TraceHeaderInjector {

    Map<String, String> headersToInject(String method, String url);

    String getCurrentTraceId();

    void cleanup();
}
