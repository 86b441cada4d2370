/*
 * gRPC server interceptor that reads the tenant header and stores it in the gRPC Context. It
 * rebinds that tenant to the thread-bound tenant context around call start and around each
 * listener callback. Because callbacks for one call may run on different threads, the tenant is
 * bound just before each piece of work and cleared right after, rather than once per call.
 */
package com.jalrenor.topology.server.multitenant;

import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.grpc.WrappingSimpleForwardingCallListener;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class TenantContextInterceptor implements ServerInterceptor {

    private static final Metadata.Key<String> JF_TENANT_HEADER_KEY =
            Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * Holds Optional.empty() when the header is absent, so the listener can skip binding without a
     * null check.
     */
    private static final Context.Key<Optional<String>> JF_TENANT_CONTEXT = Context.key("tenant_context");

    private final TenantContextService tenantContextService;

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call,
            Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        String tenantID = headers.get(JF_TENANT_HEADER_KEY);
        log.trace("Intercepting gRPC call {} with tenant ID: '{}'", call.getMethodDescriptor().getFullMethodName(), tenantID);
        Context ctxWithTenant = Context.current().withValue(JF_TENANT_CONTEXT, Optional.ofNullable(tenantID));
        // Contexts.interceptCall attaches ctxWithTenant during startCall and every listener
        // callback, which lets the listener read the key back later.
        return Contexts.interceptCall(ctxWithTenant, call, headers, new ContextServerCallHandler<>(tenantContextService, tenantID, next));
    }

    private record ContextServerCallHandler<ReqT, RespT>(TenantContextService tenantContextService, @Nullable String tenantID,
                                                         ServerCallHandler<ReqT, RespT> next) implements ServerCallHandler<ReqT, RespT> {
        @Override
        public ServerCall.Listener<ReqT> startCall(ServerCall<ReqT, RespT> call, Metadata headers) {
            try {
                if (null != tenantID) {
                    tenantContextService.setTenantContext(tenantID);
                }
                // The finally clears the thread right after the downstream handler starts, so the
                // thread goes back to gRPC without a tenant; later callbacks rebind it in wrap.
                return new ContextServerCallListener<>(next.startCall(call, headers), tenantContextService);
            } finally {
                tenantContextService.clearTenantContext();
            }
        }
    }

    private static class ContextServerCallListener<ReqT> extends WrappingSimpleForwardingCallListener<ReqT> {

        private final TenantContextService tenantContextService;

        private ContextServerCallListener(ServerCall.Listener<ReqT> delegate, TenantContextService tenantContextService) {
            super(delegate);
            this.tenantContextService = tenantContextService;
        }

        @Override
        protected void wrap(Runnable r) {
            try {
                // If setTenantContext throws for an unknown id, r is skipped and the finally still
                // clears the thread.
                JF_TENANT_CONTEXT.get(Context.current()).ifPresent(tenantContextService::setTenantContext);
                r.run();
            } finally {
                tenantContextService.clearTenantContext();
            }
        }
    }
}
