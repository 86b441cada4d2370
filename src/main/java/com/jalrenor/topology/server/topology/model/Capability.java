package com.jalrenor.topology.server.topology.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A capability a service declares: a path, the role it serves there, and an optional description.
 */
@Getter
@ToString
@EqualsAndHashCode
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Capability {

    private String path;
    private String role;
    private String description;
}
