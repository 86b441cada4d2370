/*
 * Jackson body of a topology update: a list of service entries, each with identity, state,
 * heartbeat and build fields plus optional capabilities and endpoints; every level uses snake_case
 * names, so lastHeartbeat is written as last_heartbeat.
 */
package com.jalrenor.topology.server.topology.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TopologyUpdateRequest {
    List<TopologyUpdateServiceRequest> services;

    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Builder
    public static class TopologyUpdateServiceRequest {
        String serviceId;
        String nodeId;
        String routerId;
        String ip;
        String state;
        long lastHeartbeat;
        String version;
        String revision;
        long created;

        /**
         * NON_EMPTY leaves the field out when the list is null or empty.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        List<Capability> capabilities;

        /**
         * NON_NULL leaves out only null, so an empty list is still written as endpoints: [].
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        List<Endpoint> endpoints;

        @Value
        @Builder
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class Capability {
            String path;
            String role;

            /**
             * Null or empty descriptions are left out.
             */
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            String description;
        }

        @Value
        @Builder
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class Endpoint {
            int port;
            boolean secure;
            List<String> paths;
            /**
             * It has no field-level inclusion rule, so it is written as detailed_paths whenever
             * the mapper's defaults allow.
             */
            List<EndpointPath> detailedPaths;
        }

        @Value
        @Builder
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class EndpointPath {
            String path;
        }
    }
}
