/*
 * Carries the service nodes of the topology response; Jackson builds it through the all-args
 * constructor and writes field names in snake_case.
 */
package com.jalrenor.topology.server.topology.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies.SnakeCaseStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Body of GET v1/topology: one entry per service node.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(SnakeCaseStrategy.class)
public class TopologyResponse {
    /**
     * Snake case leaves this one-word name unchanged, so the JSON key is services.
     */
    List<ServiceInfoResponse> services;
}
