/*
 * Tests how Tracer handles incoming traceparent headers. A server span started from a valid header
 * joins that trace, puts its id in the MDC under "trace_id" while the span is activated, and is
 * written as the parent in outgoing headers. Closing the scope clears the MDC entry and the active
 * span. A malformed header still gives a valid span, on a new trace.
 */
package com.jalrenor.topology.server.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import io.opentelemetry.api.trace.Span;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class TracerTest {
    private static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";

    private final Tracer tracer = new Tracer();

    @Test
    void serverSpanJoinsTheTraceOfAnIncomingTraceparentAndLogsItsId() {
        // The header name is mixed case, so the lookup must ignore case.
        Span span = tracer.startServerSpan(Map.of("TraceParent", "00-" + TRACE_ID + "-00f067aa0ba902b7-01"), "GET /x");
        try (ScopeContext ignored = tracer.activate(span)) {
            assertThat(MDC.get("trace_id")).isEqualTo(TRACE_ID);
            assertThat(tracer.extractTraceId()).isEqualTo(TRACE_ID);
            // outgoing calls carry the trace with this span as their parent
            assertThat(tracer.injectCurrentContext().get("traceparent"))
                    .isEqualTo("00-" + TRACE_ID + "-" + span.getSpanContext().getSpanId() + "-01");
        }
        assertThat(MDC.get("trace_id")).isNull();
        assertThat(tracer.activeSpan()).isEmpty();
    }

    @Test
    void malformedTraceparentStartsANewTrace() {
        // "zz" is not a valid trace id, so the header is malformed.
        Span span = tracer.startServerSpan(Map.of("traceparent", "00-zz-00f067aa0ba902b7-01"), "GET /x");
        assertThat(span.getSpanContext().isValid()).isTrue();
        assertThat(span.getSpanContext().getTraceId()).isNotEqualTo(TRACE_ID);
    }
}
