/*
 * Response body for the health endpoints, serialized with snake_case property names. The
 * one-argument constructor leaves message null.
 */
package com.jalrenor.topology.server.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nullable;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record LivenessReadinessResponse(String code, @Nullable String message) {

    public LivenessReadinessResponse(String code) {
        this(code, null);
    }
}
