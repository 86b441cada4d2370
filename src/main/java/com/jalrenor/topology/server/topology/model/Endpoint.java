/*
 * Describes a network endpoint by port, secure flag and list of paths, and builds a base URL from
 * the port and flag.
 */
package com.jalrenor.topology.server.topology.model;

import jakarta.annotation.Nonnull;

import java.util.List;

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
public class Endpoint {

    protected int port;
    private boolean secure;
    private List<EndpointPath> paths;

    public String asURL(@Nonnull String host) {
        return (secure ? "https" : "http") + "://" + host + ":" + port;
    }
}
