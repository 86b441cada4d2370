package com.jalrenor.topology.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.jalrenor.topology.server.logback.json.ServiceLogData;

public class ServiceLogJsonLayout extends JsonLogLayoutBase {

    @Override
    public String doLayout(ILoggingEvent event) {
        // Each event becomes one newline-terminated JSON line built from ServiceLogData.
        return writeValueAsString(ServiceLogData.from(event));
    }
}
