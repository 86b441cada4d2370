/*
 * Chooses which MT service nodes a topology response gets and whether ST services join them, based
 * on the current tenant. The meta tenant gets all MT nodes with ST excluded. A request with no
 * tenant gets all MT nodes plus ST. Any other tenant gets nodes filtered by its registry
 * configuration, plus ST.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.multitenant.TenantMtServiceRegistryReader;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MultiTenantMtTopologyDispatcher implements MtTopologyDispatcher {

    private final MultiTenantServiceNodesProvider provider;
    private final TenantContextService tenantContextService;
    private final TenantMtServiceRegistryReader registryReader;
    private final MultiTenantConfiguration multiTenantConfiguration;

    public MultiTenantMtTopologyDispatcher(MultiTenantServiceNodesProvider provider,
                                           TenantContextService tenantContextService,
                                           TenantMtServiceRegistryReader registryReader,
                                           MultiTenantConfiguration multiTenantConfiguration) {
        this.provider = provider;
        this.tenantContextService = tenantContextService;
        this.registryReader = registryReader;
        this.multiTenantConfiguration = multiTenantConfiguration;
    }

    @Override
    public Result resolve() {
        String tenantId = tenantContextService.getTenantContext().map(TenantContext::getId).orElse(null);
        String metaTenantId = multiTenantConfiguration.getMetaTenantId();

        // The meta-tenant check comes first and needs a non-null configured id. A null meta id
        // never matches, and a missing tenant falls through to the no-tenant branch.
        if (metaTenantId != null && metaTenantId.equals(tenantId)) {
            log.debug("MT dispatch: branch=meta-tenant tenant={}", tenantId);
            return new Result(provider.getWithMtDetails(), false);
        }
        if (tenantId == null) {
            log.debug("MT dispatch: branch=no-tenant");
            return new Result(provider.getWithMtDetails(), true);
        }
        // The registry configuration is read on every call for the current tenant, with no caching
        // in this class.
        TenantMtServiceRegistryReader.MtTenantConfig cfg = registryReader.readFor(tenantId);
        log.debug("MT dispatch: branch=per-tenant tenant={} enabledCount={}", tenantId, cfg.enabledServiceNames().size());
        return new Result(provider.getWithMtDetails(cfg), true);
    }
}
