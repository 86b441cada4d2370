/*
 * Stand-in for the support-bundle library's node manifest (node_manifest.json), written as
 * snake_case JSON.
 */
package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class NodeManifest {
    String serviceType;
    String microserviceName;
    String microserviceVersion;
    String serviceId;
    String nodeId;
    NodeManifestBundleInfo bundleInfo;
}
