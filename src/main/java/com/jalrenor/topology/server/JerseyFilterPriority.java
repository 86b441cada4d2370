/*
 * Priority values for the JAX-RS filters. Used as @Priority values, lower numbers run earlier on
 * requests, so tracing runs first, then tenant, logging and authentication.
 */
package com.jalrenor.topology.server;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JerseyFilterPriority {
    public static final int TRACER_PRIORITY = 800;
    public static final int TENANT_PRIORITY = 900;
    public static final int REQUEST_LOG_PRIORITY = 1000;
    public static final int AUTHENTICATION_PRIORITY = 1100;
}
