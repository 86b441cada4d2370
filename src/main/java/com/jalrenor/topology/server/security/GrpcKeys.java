package com.jalrenor.topology.server.security;

import io.grpc.Context;
import io.grpc.Metadata;
import io.opentelemetry.api.trace.SpanContext;

import lombok.experimental.UtilityClass;

/**
 * Keys of gRPC metadata and of the gRPC Context that interceptors and resources share.
 */
@UtilityClass
public class GrpcKeys {
    /**
     * The client's user agent header.
     */
    public static final Metadata.Key<String> USER_AGENT_KEY =
            Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * Trailer carrying the message of a refused call.
     */
    public static final Metadata.Key<String> ERROR_MESSAGE_KEY =
            Metadata.Key.of("error-message", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * The authenticated caller; absent for a call without token.
     */
    public static final Context.Key<TokenPrincipal> JF_TOKEN_CTX_KEY = Context.key("jf-token-principal");
    /**
     * The authenticated caller's name, as the request log shows it.
     */
    public static final Context.Key<String> JF_PRINCIPAL_USERNAME = Context.key("jf-principal-username");
    /**
     * The span of the call, set by the tracing interceptor.
     */
    public static final Context.Key<SpanContext> JF_OPENTELEMETRY_SPAN_CONTEXT = Context.key("jf-opentelemetry-span-context");
}
