/*
 * Turns a Logback event about an outgoing HTTP call into a JSON entry with a fixed log name, a
 * request part and a response part. The public from method reads the event's MDC map once and
 * passes it to the nested factories, which pick their fields by MDC key. Only the response side
 * also uses the event itself, for its timestamp. Jackson writes field names in lower case unless a
 * JsonProperty overrides them.
 */
package com.jalrenor.topology.server.logback.json;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "request", "response"})
@Value
@Builder
public class RequestOutLogEntry {

    private static final String LOG_NAME = "topology-request-out.log";

    @JsonProperty("log_name")
    String logName;
    RequestOutRequestData request;
    RequestOutResponseData response;

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
    public static class RequestOutRequestData {

        /**
         * Written as trace-id, though the value is read from the MDC key trace_id.
         */
        @JsonProperty("trace-id")
        String traceId;
        @JsonProperty("tenantid")
        String tenantId;
        String method;
        String url;

        private static RequestOutRequestData from(Map<String, String> mdc) {
            return builder()
                .traceId(mdc.get("trace_id"))
                .tenantId(mdc.get(ServiceLogData.TENANT_ID_KEY))
                .method(mdc.get("out.req.method"))
                .url(mdc.get("out.req.url"))
                .build();
        }
    }

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
    public static class RequestOutResponseData {

        /**
         * Shares the service log pattern so both log types print timestamps the same way; the
         * field is written as datetime.
         */
        @JsonFormat(pattern = ServiceLogData.DATE_FORMAT)
        Date dateTime;
        String status;
        String message;
        long duration;

        /**
         * Long.parseLong throws NumberFormatException when out.req.duration is missing or not a
         * whole number, so such an event yields no entry.
         */
        private static RequestOutResponseData from(ILoggingEvent event, Map<String, String> mdc) {
            return builder()
                .dateTime(new Date(event.getTimeStamp()))
                .status(mdc.get("out.req.status"))
                .message(mdc.get("out.req.message"))
                .duration(Long.parseLong(mdc.get("out.req.duration")))
                .build();
        }
    }

    public static RequestOutLogEntry from(ILoggingEvent event) {
        Map<String, String> mdc = event.getMDCPropertyMap();
        return builder()
            .logName(LOG_NAME)
            .request(RequestOutRequestData.from(mdc))
            .response(RequestOutResponseData.from(event, mdc))
            .build();
    }
}
