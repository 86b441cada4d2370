/*
 * Builds the Access client and wraps it in a bootstrap used to join Access for this node.
 * joinAccess calls createAccessClient, which reads URLs, timeouts, cache settings and tenant from
 * configuration. It then pairs the unauthenticated client with an in-memory config store for this
 * service and node and with the supplied join key. The tenant found at creation time is fixed into
 * the client through a small tenant provider and also decides whether node registration is
 * skipped.
 */
package com.jalrenor.topology.server.accessclient;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.environment.AccessClientConfiguration;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.audit.request.out.RequestOutProcessor;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.tracing.Tracer;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.AccessClientConfigStore;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.multitenant.TenantContextProvider;

@RequiredArgsConstructor
@Slf4j
public class AccessJoiner {
    /**
     * Tenant id used when no tenant context is present, and the only id for which node
     * registration is kept.
     */
    private static final String SINGLE_TENANT_ID_NAME = "single_tenant";
    private final ConfigurationProvider configurationProvider;
    private final TenantContextService tenantContextService;
    private final ServiceIdProvider serviceIdProvider;
    private final Tracer tracer;
    private final Supplier<String> joinKeySupplier;
    private final Supplier<String> accessUrlSupplier;

    public AccessClientBootstrap joinAccess() {
        log.info("Beginning Access join...");

        // useAuth(null) gives a client without credentials for the join; the bootstrap receives
        // the join key separately through joinKeySupplier.
        AccessClient joinClient = createAccessClient().useAuth(null);
        String nodeId = configurationProvider.getNodeId();
        // A fresh store is made on each join, so it starts with no root certificate, admin token
        // or version stored.
        AccessClientConfigStore configStore = new InMemoryAccessConfigStore(serviceIdProvider.getServiceId(), nodeId);
        AccessClientBootstrap accessClientBootstrap = new AccessClientBootstrap(joinClient, () -> configStore,
                joinKeySupplier);

        log.info("Successfully joined Access");
        return accessClientBootstrap;
    }

    private AccessClient createAccessClient() {
        String accessUrl = accessUrlSupplier.get();
        String grpcTarget = configurationProvider.getRouterGrpcTarget();

        log.debug("Joining Access with URL: {}", accessUrl);
        log.debug("Joining Access with gRPC target: {}", grpcTarget);

        AccessClientConfiguration accessClientConfiguration = configurationProvider.getAccessClientConfiguration();

        String tenantId = tenantContextService.getTenantContext()
                .map(TenantContext::getId)
                .orElse(SINGLE_TENANT_ID_NAME);
        // For example, a tenant context with id "acme" skips registration, while no context, or a
        // tenant whose id is exactly "single_tenant", registers the node.
        boolean skipNodeRegistration = !tenantId.equals(SINGLE_TENANT_ID_NAME);
        try {
            // Timeouts become int milliseconds through Math.toIntExact, which throws
            // ArithmeticException instead of truncating when a duration exceeds Integer.MAX_VALUE
            // ms (about 24.8 days).
            AccessClientBuilder builder = AccessClientBuilder.newBuilder()
                    .connectionTimeout(Math.toIntExact(accessClientConfiguration.getConnectionTimeout().toMillis()))
                    .socketTimeout(Math.toIntExact(accessClientConfiguration.getSocketTimeout().toMillis()))
                    .startupPingRetries(accessClientConfiguration.getMaxJoinRetries())
                    .tokenVerificationResultCacheExpiry(configurationProvider.getAccessClientConfiguration().getTokenVerificationResultCacheExpirySecs())
                    .tokenVerificationResultCacheSize(configurationProvider.getAccessClientConfiguration().getTokenVerificationResultCacheSize())
                    .serviceId(serviceIdProvider.getServiceId())
                    .tenantProvider(new AccessClientTenantContextProvider(configurationProvider.isMultitenantEnabled(), tenantId))
                    .traceHeaderInjector(new OtelTraceHeaderInjector(tracer))
                    .serverUrl(accessUrl)
                    .httpProcessor(new RequestOutProcessor())
                    .grpcUrl(grpcTarget)
                    .skipNodeRegistration(skipNodeRegistration)
                    .serverInfo(ServerInfo.builder()
                            .server("topology")
                            .serverVersion(configurationProvider.getVersion())
                            .serverRevision(configurationProvider.getRevision())
                            .build());

            // When configured insecure, host-name checks are turned off and the SSL context
            // accepts any server certificate chain; loadTrustMaterial is where the two checked
            // exceptions caught below can arise.
            if (accessClientConfiguration.isInsecure()) {
                builder.noHostVerification(true);
                builder.sslContextBuilder(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE));
            }
            return builder.create();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Only key store and algorithm failures are wrapped here; runtime failures from the
            // builder propagate unchanged.
            throw new TopologyAccessClientException("Failed to create Access client", e);
        }
    }

    /**
     * Returns the values fixed at client creation, so later changes to the tenant context do not
     * reach an existing client.
     */
    @RequiredArgsConstructor
    private static class AccessClientTenantContextProvider implements TenantContextProvider {
        private final boolean multitenantEnabled;
        private final String tenantId;

        @Override
        public boolean isEnabled() {
            return multitenantEnabled;
        }

        @Override
        public String getTenantId() {
            return tenantId;
        }
    }
}
