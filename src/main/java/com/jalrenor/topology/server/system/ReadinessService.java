package com.jalrenor.topology.server.system;

/**
 * HealthResource maps a false result to HTTP 503 on the readiness endpoint.
 */
public interface ReadinessService {

    /**
     * Returns true if service is ready and it's dependencies are satisfied.
     */
    boolean check();
}
