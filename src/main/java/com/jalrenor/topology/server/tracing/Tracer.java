package com.jalrenor.topology.server.tracing;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Wraps an OpenTelemetry tracer for the "Topology-Server" service. Spans start as server spans, and
 * activation also sets the logging MDC. Trace context travels in W3C "traceparent" headers.
 */
@RequiredArgsConstructor
@Slf4j
public class Tracer implements Closeable {

    /**
     * Reads header maps for the propagator. Header names are matched ignoring case.
     */
    private static final TextMapGetter<Map<String, String>> HEADERS_GETTER = new TextMapGetter<>() {
        @Override
        public Iterable<String> keys(final Map<String, String> carrier) {
            return carrier.keySet();
        }

        @Override
        public String get(final Map<String, String> carrier, final String key) {
            return carrier == null ? null : carrier.entrySet().stream()
                    .filter(entry -> key.equalsIgnoreCase(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
    };

    /**
     * Tracer provider whose spans get real IDs but are not sent anywhere. It needs a span processor,
     * else the SDK hands out a no-op tracer; the processor's exporter does nothing.
     */
    private final SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(SpanExporter.composite()))
            .build();

    /**
     * OpenTelemetry tracer instance.
     */
    private final io.opentelemetry.api.trace.Tracer otelTracer = tracerProvider.get("Topology-Server");

    /**
     * Reads and writes the W3C trace context headers.
     */
    private final TextMapPropagator propagator = W3CTraceContextPropagator.getInstance();

    /**
     * Returns the trace ID of a span context.
     *
     * @param spanContext span context to read, may be null
     * @return the trace ID (32 hex characters), or null when there is no valid context
     */
    @Nullable
    public String traceIdFromContext(@Nullable final SpanContext spanContext) {
        // A missing or invalid context (all zero IDs) has no trace ID to report.
        if (spanContext == null || !spanContext.isValid()) {
            return null;
        } else {
            return spanContext.getTraceId();
        }
    }

    /**
     * Returns the W3C trace headers of the current span, for outgoing calls.
     *
     * @return header names mapped to their values, empty when no span is active
     */
    @Nonnull
    public Map<String, String> injectCurrentContext() {
        final Map<String, String> headers = new HashMap<>();
        propagator.inject(Context.current(), headers, Map::put);
        return headers;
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
        SpanBuilder spanBuilder;
        try {
            //first retrieve parent span context from headers.
            final Context context = propagator.extract(
                    Context.root(),
                    headers,
                    HEADERS_GETTER
            );
            // extract returns a context without a valid span when the headers carry no (or a
            // malformed) trace context. In that case the span becomes a new root.
            if (!Span.fromContext(context).getSpanContext().isValid()) {
                spanBuilder = otelTracer.spanBuilder(operation);
            } else {
                spanBuilder = otelTracer.spanBuilder(operation).setParent(context);
            }
        } catch (Exception e) {
            // Any failure while reading the parent context, such as a malformed header, falls back
            // to a root span instead of failing the request.
            log.warn("Problem creating child span, making a new one: {}", e.getMessage());
            log.debug("Problem creating child span, making a new one.", e);
            spanBuilder = otelTracer.spanBuilder(operation);
        }

        // startSpan() does not activate the span. The caller must activate it and end it.
        return spanBuilder
                .setSpanKind(SpanKind.SERVER)
                .startSpan();
    }

    /**
     * Start span without headers.
     *
     * @param operation operation name
     * @return new span
     */
    @Nonnull
    public Span startServerSpan(final String operation) {
        return otelTracer.spanBuilder(operation)
                .setSpanKind(SpanKind.SERVER)
                .startSpan();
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
        final Scope scope = span.makeCurrent();
        return new ScopeContext(scope, traceIdFromContext(span.getSpanContext()));
    }

    /**
     * Find currently active span.
     *
     * @return the active span if exists, "empty" otherwise.
     */
    @Nonnull
    public Optional<Span> activeSpan() {
        final Span span = Span.current();
        return span.getSpanContext().isValid() ? Optional.of(span) : Optional.empty();
    }

    /**
     * Extract the trace ID from the active span.
     * @return The trace-ID or null if no active span is found.
     */
    @Nullable
    public String extractTraceId() {
        final Span span = Span.current();
        if (!span.getSpanContext().isValid()) {
            log.debug("No active span found");
            return null;
        }
        return traceIdFromContext(span.getSpanContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        this.tracerProvider.close();
    }
}
