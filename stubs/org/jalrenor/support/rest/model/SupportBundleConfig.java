/*
 * Stand-in for the support-bundle library's bundle request, read from snake_case JSON:
 * {"id", "name", "description", "created", "parameters"}. Absent fields stay null.
 */
package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.ZonedDateTime;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    private ZonedDateTime created;
    private SupportBundleParameters parameters;
}
