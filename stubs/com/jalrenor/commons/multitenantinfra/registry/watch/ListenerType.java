/*
 * Stand-in for the multi-tenant infrastructure library: the kinds of tenant registry listeners.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

public enum ListenerType {
    TENANT_ADDED,
    TENANT_DELETED
}
