package com.jalrenor.topology.server.security;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Authenticates the bearer token of the "authorization" metadata of a gRPC call. A call without
 * token goes on unauthenticated, and the resource decides.
 */
@Slf4j
@RequiredArgsConstructor
public class TokenAuthenticationInterceptor implements ServerInterceptor {
    private static final Metadata.Key<String> AUTHORIZATION_KEY =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final TokenAuthenticationService tokenAuthenticationService;

    /**
     * An accepted token puts the principal and its name into the call's Context; any failure to
     * authenticate (a rejected token, or Access not joined) closes the call UNAUTHENTICATED with
     * the message, also as the error-message trailer.
     */
    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        String authHeader = headers.get(AUTHORIZATION_KEY);
        if (authHeader == null) {
            log.trace("No authorization metadata: call goes on unauthenticated");
            return next.startCall(call, headers);
        }
        TokenPrincipal principal;
        try {
            principal = tokenAuthenticationService.authenticate(TokenHelper.extractBearerToken(authHeader));
        } catch (Exception e) {
            log.debug("gRPC call {} not authenticated: {}", call.getMethodDescriptor().getFullMethodName(), e.getMessage());
            Metadata trailers = new Metadata();
            trailers.put(GrpcKeys.ERROR_MESSAGE_KEY, String.valueOf(e.getMessage()));
            call.close(Status.UNAUTHENTICATED.withDescription(e.getMessage()), trailers);
            return new ServerCall.Listener<>() {
            };
        }
        Context context = Context.current()
                .withValue(GrpcKeys.JF_TOKEN_CTX_KEY, principal)
                .withValue(GrpcKeys.JF_PRINCIPAL_USERNAME, principal.getName());
        return Contexts.interceptCall(context, call, headers, next);
    }
}
