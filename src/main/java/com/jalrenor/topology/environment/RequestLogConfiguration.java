package com.jalrenor.topology.environment;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Which request-log entries are left out, under topology.requestLog. An entry is dropped only
 * when its path matches, its status is ignored and it is no slower than the threshold.
 */
@Value
@Builder
public class RequestLogConfiguration {
    boolean enabled;
    Set<String> httpPathFilter;
    Set<Integer> httpIgnoreStatusCodes;
    int httpIgnoreDurationThresholdMillis;
    Set<String> grpcPathFilter;
    Set<Integer> grpcIgnoreStatusCodes;
    int grpcIgnoreDurationThresholdMillis;
}
