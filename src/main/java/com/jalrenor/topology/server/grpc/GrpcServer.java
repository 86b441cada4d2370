/*
 * Builds and starts a gRPC server when Spring initialises the component, and stops it when the
 * container is destroyed or the JVM exits. The server carries every injected BindableService
 * behind four interceptors. start() reads the port and the inbound metadata size limit from
 * configuration, records the port actually bound, and registers a shutdown hook that calls stop().
 * stop() treats a non-null server field as its running flag, so both the hook and @PreDestroy can
 * call it.
 */
package com.jalrenor.topology.server.grpc;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.logback.RequestLogInterceptor;
import com.jalrenor.topology.server.multitenant.TenantContextInterceptor;
import com.jalrenor.topology.server.security.TokenAuthenticationInterceptor;
import com.jalrenor.topology.server.security.TokenAuthenticationService;
import com.jalrenor.topology.server.tracing.TraceIdInterceptor;
import com.jalrenor.topology.server.tracing.Tracer;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class GrpcServer {
    private final List<BindableService> allServices;
    private final ConfigurationProvider configurationProvider;
    private final TokenAuthenticationService tokenAuthenticationService;
    private final Tracer tracer;
    private final TenantContextService tenantContextService;

    /**
     * Read back from the started server. With a configured port of 0 it holds the port the OS
     * chose; otherwise it equals the configured port.
     */
    @Getter
    private int port;

    private Server server;

    @PostConstruct
    public void start() {
        int configPort = configurationProvider.getGrpcPort();
        int maxInboundMetadataSize = configurationProvider.getGrpcMaxInboundMetadataSize();
        log.info("Starting gRPC Server on port {}", configPort);

        try {
            ServerBuilder<?> serverBuilder = ServerBuilder
                    .forPort(configPort)
                    .maxInboundMetadataSize(maxInboundMetadataSize);

            // Order of interceptors matters! Last added will be executed first.
            serverBuilder.intercept(new TokenAuthenticationInterceptor(tokenAuthenticationService));
            serverBuilder.intercept(new RequestLogInterceptor(tracer, configurationProvider.getRequestLogConfiguration()));
            serverBuilder.intercept(new TenantContextInterceptor(tenantContextService));
            // Added last, so TraceIdInterceptor sees each call first and
            // TokenAuthenticationInterceptor sees it last, just before the service. The inner
            // interceptors therefore run after the trace id, tenant context and request log
            // wrapper are in place.
            serverBuilder.intercept(new TraceIdInterceptor(tracer));

            allServices.forEach(serverBuilder::addService);
            server = serverBuilder.build();
            server.start();
        } catch (IOException e) {
            // Reset so that isRunning() is false and stop() does nothing after a failed bind.
            // Rethrowing unchecked fails the bean's initialisation.
            server = null;
            throw new IllegalStateException(e);
        }
        port = server.getPort();
        log.info("gRPC Server started, listening on {}", port);

        // This covers JVM exit without an orderly container close, so stop() can run from both the
        // hook and @PreDestroy.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    @PreDestroy
    public void stop() {
        if (isRunning()) {
            try {
                // Waits up to two seconds for in-flight calls to finish before forcing
                // cancellation.
                if (!server.shutdown().awaitTermination(2, TimeUnit.SECONDS)) {
                    server.shutdownNow();
                }
            } catch (InterruptedException e) {
                server.shutdownNow();
                // Restores the interrupt flag so the caller of stop() can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean isRunning() {
        return server != null;
    }
}
