/*
 * Logback layout that turns each event into a RequestLogEntry and writes it as one
 * newline-terminated JSON line through the base mapper.
 */
package com.jalrenor.topology.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.jalrenor.topology.server.logback.json.RequestLogEntry;

public class RequestLogJsonLayout extends JsonLogLayoutBase {

    @Override
    public String doLayout(ILoggingEvent event) {
        return writeValueAsString(RequestLogEntry.from(event));
    }
}
