/*
 * Stand-in for the support-bundle library's bundle parameters, read from snake_case JSON. Absent
 * fields keep their defaults: system info on; logs on for the last 7 days up to today, unscrubbed;
 * one thread dump.
 */
package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.LocalDate;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleParameters {
    private boolean system = true;
    private Logs logs = new Logs();
    private ThreadDump threadDump = new ThreadDump();

    @Data
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Logs {
        private boolean include = true;
        /**
         * ISO dates ("2024-05-01"), whole days, both included.
         */
        private LocalDate startDate = LocalDate.now().minusDays(7);
        private LocalDate endDate = LocalDate.now();
        @JsonProperty("scrub_ips")
        private boolean scrubIPs;
        private boolean scrubUserNames;
    }

    @Data
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ThreadDump {
        /**
         * 0 writes no thread dump.
         */
        private int count = 1;
        /**
         * Milliseconds between dumps.
         */
        private long interval;
    }
}
