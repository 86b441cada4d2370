package com.jalrenor.topology.server.tracing;

import io.opentelemetry.context.Scope;

import jakarta.annotation.Nonnull;

import java.io.Closeable;

import org.slf4j.MDC;

/**
 * Pairs an activated tracing scope with a "trace_id" entry in the logging MDC, so log lines
 * carry the trace ID until this is closed.
 */
public final class ScopeContext implements Closeable {

    /**
     * The wrapped scope.
     */
    private final Scope wrapped;

    /**
     * Mapped diagnostic context. Used for logs.
     */
    private final MDC.MDCCloseable mdc;

    /**
     * Ctr.
     *
     * @param wrapped wrapped scope
     * @param traceID trace ID to put in the mapped diagnostic context
     */
    public ScopeContext(@Nonnull final Scope wrapped, @Nonnull final String traceID) {
        this.wrapped = wrapped;
        this.mdc = MDC.putCloseable("trace_id", traceID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Deactivates the scope first, then removes the MDC entry put in by the constructor.
        this.wrapped.close();
        this.mdc.close();
    }
}
