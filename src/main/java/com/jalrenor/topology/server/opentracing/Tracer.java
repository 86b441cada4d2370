package com.jalrenor.topology.server.opentracing;

import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.propagation.TextMapCodec;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.opentracing.tag.Tags;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Closeable;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.opentracing.OpenTracerBuilder;

/**
 * Wraps a Jaeger tracer for the "Topology-Server" service. Spans start as server spans, and
 * activation also sets the logging MDC.
 */
@RequiredArgsConstructor
@Slf4j
public class Tracer implements Closeable {

    /**
     * Jaeger tracer instance.
     */
    private final JaegerTracer jaegerTracer = OpenTracerBuilder.getQuietJaegerTracer("Topology-Server");

    /**
     * Returns a serialized trace context.
     *
     * @param spanContext span context to serialize
     * @return the trace context
     */
    @Nonnull
    public String uberTraceIdFromContext(@Nonnull final SpanContext spanContext) {
        // A Jaeger context is serialized in the full uber-trace-id form (trace:span:parent:flags).
        // Any other context yields only its trace ID.
        if (spanContext instanceof final JaegerSpanContext jaegerContext) {
            return TextMapCodec.contextAsString(jaegerContext);
        } else {
            return spanContext.toTraceId();
        }
    }

    /**
     * Start a span from the request information.
     *
     * @param headers   request headers
     * @param operation operation name
     * @return the span
     */
    @Nonnull
    public Span startServerSpan(final Map<String, String> headers, final String operation) {
        io.opentracing.Tracer.SpanBuilder spanBuilder;
        try {
            //first retrieve parent span context from headers.
            final JaegerSpanContext context = jaegerTracer.extract(
                    Format.Builtin.HTTP_HEADERS,
                    new TextMapAdapter(headers)
            );
            // extract returns null when the headers carry no trace context. In that case the span
            // becomes a new root.
            if (context == null) {
                spanBuilder = jaegerTracer.buildSpan(operation);
            } else {
                spanBuilder = jaegerTracer.buildSpan(operation).asChildOf(context);
            }
        } catch (Exception e) {
            // Any failure while reading the parent context, such as a malformed header, falls back
            // to a root span instead of failing the request.
            log.warn("Problem creating child span, making a new one: {}", e.getMessage());
            log.debug("Problem creating child span, making a new one.", e);
            spanBuilder = jaegerTracer.buildSpan(operation);
        }

        // start() does not activate the span. The caller must activate it and finish it.
        return spanBuilder
                .withTag(Tags.SPAN_KIND.getKey(), "server")
                .start();
    }

    /**
     * Start span without headers.
     *
     * @param operation operation name
     * @return new span
     */
    @Nonnull
    public Span startServerSpan(final String operation) {
        final io.opentracing.Tracer.SpanBuilder spanBuilder;
        spanBuilder = jaegerTracer.buildSpan(operation);
        return spanBuilder
                .withTag(Tags.SPAN_KIND.getKey(), "server")
                .start();
    }

    /**
     * Activate the span on the current thread.
     *
     * @param span span to activate.
     * @return scope to close when the span is no longer active
     */
    @Nonnull
    public ScopeContext activate(@Nonnull final Span span) {
        // The returned ScopeContext must be closed on the activating thread. Closing it restores
        // the previously active span and clears the MDC entry.
        final Scope scope = jaegerTracer.scopeManager().activate(span);
        return new ScopeContext(scope, uberTraceIdFromContext(span.context()));
    }

    /**
     * Find currently active span.
     *
     * @return the active span if exists, "empty" otherwise.
     */
    @Nonnull
    public Optional<Span> activeSpan() {
        return Optional.ofNullable(jaegerTracer.activeSpan());
    }

    /**
     * Extract the trace ID from the active span.
     * @return The trace-ID or null if no active span is found.
     */
    @Nullable
    public String extractTraceId() {
        final Span span = jaegerTracer.activeSpan();
        if (span == null) {
            log.debug("No active span found");
            return null;
        }
        return uberTraceIdFromContext(span.context());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        this.jaegerTracer.close();
    }
}
