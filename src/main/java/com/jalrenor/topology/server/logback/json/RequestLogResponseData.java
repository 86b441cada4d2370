/*
 * Builds the response details for a request log record from a Logback event: the event's
 * timestamp, plus length, status and duration read as MDC strings.
 */
package com.jalrenor.topology.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@Builder
@Value
@EqualsAndHashCode
@ToString

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public final class RequestLogResponseData {

    /**
     * The Z is a literal character in the pattern, not a computed zone offset.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    Date dateTime;
    long length;
    String status;
    long duration;

    /**
     * Length and duration go through Long.parseLong, so a missing res.contentLength or
     * req.duration throws NumberFormatException, while status is copied as text.
     */
    public static RequestLogResponseData from(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return builder()
                .dateTime(new Date(event.getTimeStamp()))
                .length(Long.parseLong(map.get("res.contentLength")))
                .status(map.get("req.status"))
                .duration(Long.parseLong(map.get("req.duration")))
                .build();
    }
}
