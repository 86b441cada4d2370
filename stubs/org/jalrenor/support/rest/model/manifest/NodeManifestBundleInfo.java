/*
 * Stand-in for the support-bundle library's bundle details inside the node manifest, written as
 * snake_case JSON.
 */
package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class NodeManifestBundleInfo {
    String id;
    String name;
    String description;
    ZonedDateTime created;
    String status;
}
