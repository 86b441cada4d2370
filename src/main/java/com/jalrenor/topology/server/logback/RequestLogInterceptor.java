/*
 * gRPC interceptor that produces request-log entries for calls, mirroring RequestLogFilter for
 * HTTP. interceptCall fills an entry from the method descriptor, transport attributes and headers,
 * then wraps the call in LoggerServerCall. LoggerServerCall starts timing when it is created. When
 * the call closes, it completes the entry with status, user and trace id and applies
 * RequestLogHelper's gRPC rules. If the logger is disabled when the call starts, the call passes
 * through unwrapped and nothing is logged for it.
 */
package com.jalrenor.topology.server.logback;

import com.jalrenor.topology.environment.RequestLogConfiguration;
import com.jalrenor.topology.server.security.GrpcKeys;
import com.jalrenor.topology.server.tracing.Tracer;

import io.grpc.Context;
import io.grpc.ForwardingServerCall;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.opentelemetry.api.trace.SpanContext;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.slf4j.MDC;

@Slf4j
public class RequestLogInterceptor implements ServerInterceptor {
    private final LoggerFacade loggerFacade;
    private final Tracer tracer;
    private final RequestLogHelper requestLogHelper;

    public RequestLogInterceptor(Tracer tracer, RequestLogConfiguration requestLogConfiguration) {
        this(new LoggerFacade(), tracer, requestLogConfiguration);
    }

    RequestLogInterceptor(LoggerFacade loggerFacade, Tracer tracer, RequestLogConfiguration requestLogConfiguration) {
        this.loggerFacade = loggerFacade;
        this.tracer = tracer;
        this.requestLogHelper = new RequestLogHelper(requestLogConfiguration);
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        log.trace("Intercepting gRPC call {}", call.getMethodDescriptor().getFullMethodName());
        if (loggerFacade.isEnabled()) {
            HttpRequestLogEntry logEntry = new HttpRequestLogEntry();
            populateLogEntry(call, headers, logEntry);
            // Context::current makes close() read the gRPC Context that is current on the thread
            // closing the call. ContextProvider allows a different source to be passed in.
            return next.startCall(new LoggerServerCall<>(call, logEntry, loggerFacade, Context::current, tracer, requestLogHelper), headers);
        }
        return next.startCall(call, headers);
    }

    /**
     * Extracts the remote socket address from the gRPC {@link ServerCall}.
     *
     * <p>The remote address is read from the call's transport attributes. It may not always be
     * available, depending on the transport implementation or environment.
     *
     * @param call the gRPC server call
     * @return the remote socket address as a {@code String} if available; an empty string otherwise
     */
    private <ReqT, RespT> String extractRemoteAddressFromCall(ServerCall<ReqT, RespT> call) {
        // The address is rendered with toString(). For a socket address this includes the port,
        // unlike the bare IP the HTTP filter logs. A transport without the attribute yields an
        // empty string.
        return Optional.ofNullable(call.getAttributes()
                        .get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR))
                .map(Object::toString).orElse("");
    }

    void populateLogEntry(ServerCall<?, ?> call, Metadata headers, HttpRequestLogEntry logEntry) {
        String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        String callType = toShortName(call.getMethodDescriptor().getType());
        boolean idempotent = call.getMethodDescriptor().isIdempotent();
        boolean safe = call.getMethodDescriptor().isSafe();

        // A unary method marked idempotent but not safe gives "-IUNA". A safe, idempotent
        // server-streaming method gives "SISST".
        String combinedType = (safe ? "S" : "-") + (idempotent ? "I" : "-") + callType;

        String remoteAddress = extractRemoteAddressFromCall(call);

        // Fields that HTTP fills from the servlet request get fixed values here. Query and scheme
        // are "grpc", protocol is "HTTP/2", and request length is -1.
        logEntry.
                method(combinedType).
                requestUri(fullMethodName).
                query("grpc").
                scheme("grpc").
                protocol("HTTP/2").
                remoteAddress(remoteAddress).
                requestContentLength(-1L). // other metrics not provided by grpc
                userAgent(headers.get(GrpcKeys.USER_AGENT_KEY));
    }

    private String toShortName(MethodDescriptor.MethodType type) {
        return switch (type) {
            case UNARY -> "UNA";
            case CLIENT_STREAMING -> "CST";
            case SERVER_STREAMING -> "SST";
            case BIDI_STREAMING -> "BIS";
            // Covers UNKNOWN and any enum constant not listed above.
            default -> "UNK";
        };
    }

    /**
     * Supplies the gRPC Context from which close() reads the username and span context.
     */
    @FunctionalInterface
    interface ContextProvider {
        Context getCurrentContext();
    }

    @Slf4j
    static class LoggerServerCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {
        private final HttpRequestLogEntry logEntry;
        private final LoggerFacade loggerFacade;
        private final ContextProvider contextProvider;
        private final Tracer tracer;
        private final RequestLogHelper requestLogHelper;

        LoggerServerCall(ServerCall<ReqT, RespT> delegate, HttpRequestLogEntry logEntry, LoggerFacade loggerFacade, ContextProvider contextProvider, Tracer tracer, RequestLogHelper requestLogHelper) {
            super(delegate);
            this.logEntry = logEntry;
            this.loggerFacade = loggerFacade;
            this.contextProvider = contextProvider;
            this.tracer = tracer;
            this.requestLogHelper = requestLogHelper;
            // The timer starts before next.startCall runs the inner interceptors and the service.
            // Duration therefore includes their work up to close().
            logEntry.start();
        }

        @Override
        public void close(Status status, Metadata trailers) {
            // The numeric gRPC code is what the configured gRPC ignore status codes are matched
            // against. For example, OK gives 0 and NOT_FOUND gives 5.
            logEntry.status(status.getCode().value());
            logEntry.stop();
            // The username and span context come from the Context that is current when close()
            // runs. They are null unless that context carries these keys.
            logEntry.username(GrpcKeys.JF_PRINCIPAL_USERNAME.get(contextProvider.getCurrentContext()));
            // Message sizes are not tracked, so response length is -1, like the request length.
            logEntry.responseContentLength(-1L);
            SpanContext spanContext = GrpcKeys.JF_OPENTELEMETRY_SPAN_CONTEXT.get(contextProvider.getCurrentContext());

            if (requestLogHelper.shouldLogGrpcEntry(logEntry)) {
                // try-with-resources removes trace_id from the MDC after the write, so it does not
                // carry over to later work on this thread.
                try (MDC.MDCCloseable ignore = MDC.putCloseable("trace_id", tracer.traceIdFromContext(spanContext))) {
                    loggerFacade.log(logEntry);
                }
            } else {
                log.trace(logEntry.toString());
            }
            // Called after the entry is handled in both branches, so logging comes before the
            // status goes to the client.
            super.close(status, trailers);
        }
    }
}
