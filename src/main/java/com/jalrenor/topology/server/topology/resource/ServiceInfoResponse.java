/*
 * Describes a service instance as an immutable JSON view: the builder assembles it, and the
 * constructor, marked as a Jackson creator, rebuilds it from JSON. Fields map to snake_case names,
 * so serviceId becomes "service_id", and the nested types hold capability and endpoint details.
 */
package com.jalrenor.topology.server.topology.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategies.SnakeCaseStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Service Info Response
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(SnakeCaseStrategy.class)
class ServiceInfoResponse {

    String serviceId;
    String nodeId;
    String routerId;
    String ip;
    String state;
    /**
     * Primitive timestamps have no inclusion rule, so they are always written, even when zero.
     */
    long lastHeartbeat;
    String version;
    String revision;
    /**
     * NON_EMPTY drops both null and "" here, so a blank zone never appears.
     */
    @JsonInclude(Include.NON_EMPTY)
    String availabilityZoneId;
    long created;
    @JsonInclude(Include.NON_EMPTY)
    List<CapabilityResponse> capabilities;
    /**
     * Unlike capabilities, an empty endpoints list is still written as [], and only null is
     * omitted.
     */
    @JsonInclude(Include.NON_NULL)
    List<EndpointResponse> endpoints;
    @JsonInclude(Include.NON_EMPTY)
    String multiTenantServiceName;
    @JsonInclude(Include.NON_EMPTY)
    String canary;

    @Value
    @Builder
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @SuppressWarnings("ClassCanBeRecord")
    @JsonNaming(SnakeCaseStrategy.class)
    static class CapabilityResponse {
        String path;
        String role;
        @JsonInclude(Include.NON_NULL)
        String description;
    }

    @Value
    @Builder
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @SuppressWarnings("ClassCanBeRecord")
    @JsonNaming(SnakeCaseStrategy.class)
    static class EndpointResponse {
        int port;
        boolean secure;
        List<String> paths;
        /**
         * With no inclusion rule, null paths or detailedPaths are written as explicit nulls under
         * "detailed_paths".
         */
        List<EndpointPathResponse> detailedPaths;
    }

    @Value
    @Builder
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @SuppressWarnings("ClassCanBeRecord")
    @JsonNaming(SnakeCaseStrategy.class)
    static class EndpointPathResponse {
        String path;
    }
}
