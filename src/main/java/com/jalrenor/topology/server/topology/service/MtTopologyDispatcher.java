package com.jalrenor.topology.server.topology.service;

import com.jalrenor.topology.server.topology.model.ServiceNode;

import java.util.List;

/**
 * Resolves which MT topology services to include in a topology response and whether ST services
 * should be included.
 */
public interface MtTopologyDispatcher {

    Result resolve();

    /**
     * mtNodes are the MT services to include. includeStServices says whether ST services are added
     * too.
     */
    record Result(List<ServiceNode> mtNodes, boolean includeStServices) { }
}
