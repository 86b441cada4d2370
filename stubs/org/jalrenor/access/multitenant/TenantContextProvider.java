/*
 * Stand-in for the sign-in service's client library: the tenant a client works for.
 */
package org.jalrenor.access.multitenant;

public interface TenantContextProvider {

    boolean isEnabled();

    String getTenantId();
}
