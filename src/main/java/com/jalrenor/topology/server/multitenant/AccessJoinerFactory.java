/*
 * Single-method functional interface that builds an AccessJoiner from configuration, the tenant
 * context service, the service id provider, a tracer and two string suppliers.
 * MultiTenantAccessClientProvider passes AccessJoiner::new by default, and its package-private
 * constructor accepts other implementations.
 */
package com.jalrenor.topology.server.multitenant;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.accessclient.AccessJoiner;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.tracing.Tracer;

import java.util.function.Supplier;

/**
 * Creates AccessJoiner instances
 */
@FunctionalInterface
public interface AccessJoinerFactory
{
    /**
     * The join key and access URL arrive as suppliers, which the caller fills with method
     * references.
     */
    AccessJoiner create(ConfigurationProvider configurationProvider,
            TenantContextService tenantContextService,
            ServiceIdProvider serviceIdProvider,
            Tracer tracer,
            Supplier<String> joinKeySupplier,
            Supplier<String> accessUrlSupplier);
}
