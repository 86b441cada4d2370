/*
 * Builds one JSON log record from a Logback event by nesting request and response sections read
 * from the event's MDC map, with keys written lowercase in the order log_name, request, response.
 */
package com.jalrenor.topology.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode
@ToString

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "request", "response"})
public final class RequestLogEntry {

    // Every entry built by from carries this fixed name.
    private static final String LOG_NAME = "topology-request.log";

    @JsonProperty("log_name")
    private final String logName;

    private final RequestLogRequestData request;
    private final RequestLogResponseData response;

    // Either nested factory throws NumberFormatException when a length or duration MDC value is
    // absent or not numeric.
    public static RequestLogEntry from(ILoggingEvent event) {
        return builder()
                .logName(LOG_NAME)
                .request(RequestLogRequestData.from(event))
                .response(RequestLogResponseData.from(event))
                .build();
    }
}
