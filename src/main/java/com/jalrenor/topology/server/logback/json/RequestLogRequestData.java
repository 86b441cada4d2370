/*
 * Copies request details from a Logback event's MDC properties into a record that is serialized
 * with lowercase JSON keys.
 */
package com.jalrenor.topology.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class RequestLogRequestData {

    private String client;
    /**
     * The lowercase strategy writes this field as useragent.
     */
    private String userAgent;
    /**
     * Overrides the lowercase naming, so the value read from MDC key trace_id is written as
     * trace-id.
     */
    @JsonProperty("trace-id")
    private String traceId;
    private String user;
    private String method;
    private String path;
    private long length;
    @JsonProperty("tenantid")
    private String tenantId;

    /**
     * An absent MDC key leaves its string field null, but Long.parseLong throws
     * NumberFormatException when req.contentLength is missing or not numeric, for example "12a".
     */
    public static RequestLogRequestData from(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return builder()
                .traceId(map.get("trace_id"))
                .client(map.get("req.remoteAddress"))
                .user(map.get("req.username"))
                .method(map.get("req.method"))
                .path(map.get("req.uri"))
                .tenantId(map.get("tenantid"))
                .length(Long.parseLong(map.get("req.contentLength")))
                .userAgent(map.get("req.userAgent"))
                .build();
    }

}
