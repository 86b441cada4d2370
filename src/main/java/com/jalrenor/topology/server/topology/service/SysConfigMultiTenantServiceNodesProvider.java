/*
 * Builds the MT service list from the configured service types. Each type becomes an MtService
 * holding only its type, so isRich is always false and every emitted entry has the reduced shape.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TenantContextService;

import java.time.Clock;
import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SysConfigMultiTenantServiceNodesProvider extends MultiTenantServiceNodesProvider {

    private final ConfigurationProvider configurationProvider;

    public SysConfigMultiTenantServiceNodesProvider(ConfigurationProvider configurationProvider,
                                                    TenantContextService tenantContextService,
                                                    Clock clock) {
        super(clock, tenantContextService);
        this.configurationProvider = configurationProvider;
    }

    @Override
    protected Collection<MtService> getMultiTenantServices() {
        // The configuration is read again on every call.
        return configurationProvider.getMultiTenantServiceTypes().stream()
                .map(MtService::new)
                .toList();
    }
}
