/*
 * Logback layout that turns each event into a RequestOutLogEntry and writes it as one
 * newline-terminated JSON line through the base mapper.
 */
package com.jalrenor.topology.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.jalrenor.topology.server.logback.json.RequestOutLogEntry;

public class RequestOutLogJsonLayout extends JsonLogLayoutBase {

    @Override
    public String doLayout(ILoggingEvent event) {
        return writeValueAsString(RequestOutLogEntry.from(event));
    }
}
