/*
 * Holds one path string, read and written by Jackson under the JSON key "path", with Lombok
 * getters, builder, equality and constructors.
 */
package com.jalrenor.topology.server.topology.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class EndpointPath {

    @JsonProperty("path")
    protected String path;
}
