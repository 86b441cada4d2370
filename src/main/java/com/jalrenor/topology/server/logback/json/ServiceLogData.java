/*
 * Maps a Logback event to a flat JSON record for the jftpl service. Time, level, thread and
 * message come from the event, trace and tenant ids from its MDC, and class and line from the
 * first caller-data frame. The date pattern and tenant key are package-visible so
 * RequestOutLogEntry uses the same ones.
 */
package com.jalrenor.topology.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.topology.common.utils.StringUtils;

import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@Value
@Builder
public class ServiceLogData {

    /**
     * The Z is quoted, so it prints as a literal letter rather than an offset computed from a time
     * zone.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final String TENANT_ID_KEY = "tenantid";

    @JsonFormat(pattern = DATE_FORMAT)
    Date dateTime;
    String service;
    String logLevel;
    @JsonProperty("trace_id")
    String traceId;
    @JsonProperty("class")
    String className;
    String line;
    String thread;
    String message;
    @JsonProperty(TENANT_ID_KEY)
    String tenantId;

    /**
     * Reads caller data at index 0, so the event must carry at least one caller frame; the line
     * number is stored as a string.
     */
    public static ServiceLogData from(ILoggingEvent event) {
        return builder()
            .dateTime(new Date(event.getTimeStamp()))
            .service("jftpl")
            .logLevel(event.getLevel().levelStr)
            .traceId(event.getMDCPropertyMap().get("trace_id"))
            .className(event.getCallerData()[0].getClassName())
            .line(String.valueOf(event.getCallerData()[0].getLineNumber()))
            .thread(event.getThreadName())
            .message(buildMessage(event))
            .tenantId(event.getMDCPropertyMap().get(TENANT_ID_KEY))
            .build();
    }

    /**
     * Adds the stack trace on a new line only when a throwable is present and its text is not
     * blank, so "save failed" with an exception becomes "save failed", a line separator, then the
     * trace.
     */
    private static String buildMessage(ILoggingEvent event) {
        String formattedMessage = event.getFormattedMessage();
        return Optional.ofNullable(event.getThrowableProxy())
            .map(ThrowableProxyUtil::asString)
            .filter(StringUtils::isNotBlank)
            .map(stacktrace -> formattedMessage + CoreConstants.LINE_SEPARATOR + stacktrace)
            .orElse(formattedMessage);
    }
}
