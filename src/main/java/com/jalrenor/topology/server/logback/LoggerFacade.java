/*
 * Gives the static request logger an instance form, so the logging classes can take a substitute
 * through their package-private constructors.
 */
package com.jalrenor.topology.server.logback;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.jalrenor.common.audit.request.RequestLogger;

/**
 * Instance wrapper around the static RequestLogger methods.
 */
class LoggerFacade {
    boolean isEnabled() {
        return RequestLogger.isEnabled();
    }

    void log(HttpRequestLogEntry logEntry) {
        RequestLogger.log(logEntry);
    }
}
