package com.jalrenor.topology.server.topology.service;

/**
 * Terminal {@link MtTopologyDispatcher}. Returns the provider's
 * {@link MultiTenantServiceNodesProvider#getWithMtDetails()} output unchanged, tagged
 * {@code saveAllowed = true}.
 */
public class SingleTenantMtTopologyDispatcher implements MtTopologyDispatcher {

    /**
     * Only the zero-arg getWithMtDetails() is called, so there is no tenant enablement filtering
     * and no canary data.
     */
    private final MultiTenantServiceNodesProvider provider;

    public SingleTenantMtTopologyDispatcher(MultiTenantServiceNodesProvider provider) {
        this.provider = provider;
    }

    @Override
    public Result resolve() {
        // Saving is always allowed for this dispatcher.
        return new Result(provider.getWithMtDetails(), true);
    }
}
