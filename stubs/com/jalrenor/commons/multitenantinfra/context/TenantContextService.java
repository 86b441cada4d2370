/*
 * Stand-in for the multi-tenant infrastructure library: the tenant bound to the current thread.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Optional;

import org.slf4j.MDC;

/**
 * The bound tenant's id is also the MDC entry "tenantid", which the log layouts write.
 */
public class TenantContextService {
    private static final String TENANT_ID_MDC_KEY = "tenantid";

    private final ThreadLocal<TenantContext> current = new ThreadLocal<>();

    public Optional<TenantContext> getOptionalTenantContext() {
        return Optional.ofNullable(current.get());
    }

    public void setTenantContext(TenantContext tenantContext) {
        current.set(tenantContext);
        MDC.put(TENANT_ID_MDC_KEY, tenantContext.getId());
    }

    public void clearTenantContext() {
        current.remove();
        MDC.remove(TENANT_ID_MDC_KEY);
    }
}
