/*
 * Adapts the tracing Tracer to the Access client's header injector: every outgoing call gets the
 * current trace context's headers, whatever its method or URL, and cleanup does nothing.
 */
package com.jalrenor.topology.server.accessclient;

import com.jalrenor.topology.server.tracing.Tracer;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.jalrenor.common.opentracing.TraceHeaderInjector;

@AllArgsConstructor
public class OtelTraceHeaderInjector implements TraceHeaderInjector {
    private final Tracer tracer;

    @Override
    public Map<String, String> headersToInject(String method, String url) {
        return tracer.injectCurrentContext();
    }

    @Override
    public String getCurrentTraceId() {
        return tracer.extractTraceId();
    }

    @Override
    public void cleanup() {
        // do nothing
    }
}
