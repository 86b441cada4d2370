/*
 * Gives each incoming gRPC call a server span and keeps that span active on whichever thread runs
 * the call's code. interceptCall builds the span from the call's ASCII metadata, exposes its span
 * context through the gRPC Context, and hands the call to ContextServerCallHandler. The handler
 * activates the span while the next handler starts the call. It then wraps the returned listener
 * in ContextServerCallListener, which reactivates the span around callbacks and ends it once the
 * call completes or is cancelled.
 */
package com.jalrenor.topology.server.tracing;

import com.jalrenor.topology.server.grpc.WrappingSimpleForwardingCallListener;
import com.jalrenor.topology.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.opentelemetry.api.trace.Span;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class TraceIdInterceptor implements ServerInterceptor {

    private final Tracer tracer;

    private static class ContextServerCallHandler<ReqT, RespT> implements ServerCallHandler<ReqT, RespT> {

        private final ServerCallHandler<ReqT, RespT> next;

        private final Tracer tracer;

        private final Span span;

        private ContextServerCallHandler(ServerCallHandler<ReqT, RespT> next, final Tracer tracer, final Span span) {
            this.next = next;
            this.tracer = tracer;
            this.span = span;
        }

        @Override
        public ServerCall.Listener<ReqT> startCall(final ServerCall<ReqT, RespT> call, final Metadata headers) {
            // The scope closes as soon as startCall returns, so the span is active only while the
            // call is being set up; later callbacks get it back through the listener.
            try (final var ignored = tracer.activate(span)) {
                return new ContextServerCallListener<>(next.startCall(call, headers), tracer, span);
            }
        }
    }

    private static class ContextServerCallListener<ReqT> extends WrappingSimpleForwardingCallListener<ReqT> {

        private final Tracer tracer;

        private final Span span;

        private ContextServerCallListener(
            ServerCall.Listener<ReqT> delegate, final Tracer tracer, final Span span) {
            super(delegate);
            this.tracer = tracer;
            this.span = span;
        }

        @Override
        public void onComplete() {
            // The call ends through either onComplete or onCancel, and each ends the span after
            // delegating. Ending it in finally means a delegate that throws still leaves the span
            // ended.
            try {
                super.onComplete();
            } finally {
                log.trace("Closing span: " + span.getSpanContext());
                span.end();
            }
        }

        @Override
        public void onCancel() {
            try {
                super.onCancel();
            } finally {
                log.trace("Closing span: " + span.getSpanContext());
                span.end();
            }
        }

        @Override
        protected void wrap(final Runnable r) {
            // gRPC may run listener callbacks on different threads, so the span is activated for
            // each runnable. Closing the scope afterwards restores that thread's previous context
            // and MDC entry.
            try (final var ignoredScope = tracer.activate(span)) {
                r.run();
            }
        }
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(final ServerCall<ReqT, RespT> call,
        final Metadata headers,
        final ServerCallHandler<ReqT, RespT> next) {
        if (log.isTraceEnabled()) {
            log.trace(
                    "Intercepting gRPC call {} with trace ID: {}",
                    call.getMethodDescriptor().getFullMethodName(),
                    headers.get(Metadata.Key.of("traceparent", Metadata.ASCII_STRING_MARSHALLER)));
        }
        final Map<String, String> headersMap = convertMetadataToMap(headers);
        final Span span = tracer.startServerSpan(
            headersMap,
            call.getMethodDescriptor().getFullMethodName()
        );
        // Contexts.interceptCall attaches this context around startCall and around each listener
        // callback, so code that reads GrpcKeys.JF_OPENTELEMETRY_SPAN_CONTEXT sees this call's
        // span context.
        final Context ctxWithSpan = Context.current().withValue(GrpcKeys.JF_OPENTELEMETRY_SPAN_CONTEXT, span.getSpanContext());

        return Contexts.interceptCall(ctxWithSpan, call, headers, new ContextServerCallHandler<>(next, tracer, span));
    }

    /**
     * Convert the ASCII gRPC headers to a map, skipping binary ones.
     *
     * @param headers gRPC metadata
     * @return header names mapped to their values
     */
    private Map<String, String> convertMetadataToMap(final Metadata headers) {
        // Names ending in -bin are skipped because an ASCII-marshalled key cannot be made for
        // them. Each remaining name comes from keys(), so a value is expected; when a name has
        // several values, get returns the last one.
        return headers.keys().stream()
                .filter(key -> !key.endsWith("-bin"))
                .collect(Collectors.toMap(
                        k -> k,
                        k -> Optional.ofNullable(headers.get(Metadata.Key.of(k, Metadata.ASCII_STRING_MARSHALLER)))
                                .orElseThrow(() -> new IllegalStateException(
                                        MessageFormat.format("No value found for key. {0}", k)
                                ))));
    }
}
