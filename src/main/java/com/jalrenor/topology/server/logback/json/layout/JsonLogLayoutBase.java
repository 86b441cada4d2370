/*
 * Base for Logback layouts that write each event as one JSON line. Subclasses build an entry
 * object from the event and pass it to writeValueAsString, which serializes it with a single
 * static mapper.
 */
package com.jalrenor.topology.server.logback.json.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.server.logback.json.JsonLoggingException;
import com.jalrenor.topology.server.utils.ObjectMapperUtils;

abstract class JsonLogLayoutBase extends LayoutBase<ILoggingEvent> {
    private static final ObjectMapper objectMapper = ObjectMapperUtils.createObjectMapper();

    protected String writeValueAsString(Object data) {
        try {
            // Append a line separator so each entry ends on its own line
            return objectMapper.writeValueAsString(data) + CoreConstants.LINE_SEPARATOR;
        } catch (JsonProcessingException e) {
            // Wrapping the checked exception in an unchecked one lets doLayout, which declares no
            // checked exceptions, report the failure.
            throw new JsonLoggingException("Failed to marshal log entry.", e);
        }
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
