package com.jalrenor.topology.server.topology.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.topology.model.ServiceNode;

import java.util.List;

import org.jalrenor.access.common.ServiceId;
import org.junit.jupiter.api.Test;

class ServiceNodeMergerTest {
    private final ServiceNodeMerger merger = new ServiceNodeMerger();

    @Test
    void healthyStNodeHidesMtNodesOfItsTypeUnlessAllMtNodesAreKept() {
        // a node without state counts as healthy
        ServiceNode st = node("jfrt@01st", null);
        ServiceNode mtOfSameType = node("jfrt@01mt", "HEALTHY");
        ServiceNode mtOfOtherType = node("jfxr@01mt", "HEALTHY");

        assertThat(merger.merge(List.of(st), List.of(mtOfSameType, mtOfOtherType))).containsExactly(st, mtOfOtherType);
        assertThat(merger.merge(List.of(st), List.of(mtOfSameType, mtOfOtherType), true))
                .containsExactly(st, mtOfSameType, mtOfOtherType);
    }

    @Test
    void shuttingDownStNodeGivesWayToAnMtNodeOfItsType() {
        ServiceNode shuttingDown = node("jfrt@01st", "SHUTTING_DOWN");
        ServiceNode shuttingDownWithoutMt = node("jfxr@01st", "SHUTTING_DOWN");
        ServiceNode healthySameId = node("jfrt@01st", "HEALTHY");
        ServiceNode mt = node("jfrt@01mt", "HEALTHY");

        // dropped for the MT node, which it does not hide; kept when no MT node has its type
        assertThat(merger.merge(List.of(shuttingDown, shuttingDownWithoutMt), List.of(mt)))
                .containsExactly(shuttingDownWithoutMt, mt);
        // kept beside a healthy node of its id (healthy ones first), and when all MT nodes are kept
        assertThat(merger.merge(List.of(shuttingDown, healthySameId), List.of(mt))).containsExactly(healthySameId, shuttingDown);
        assertThat(merger.merge(List.of(shuttingDown), List.of(mt), true)).containsExactly(shuttingDown, mt);
    }

    private static ServiceNode node(String serviceId, String state) {
        return ServiceNode.builder().serviceId(ServiceId.fromFormattedName(serviceId)).nodeId("n1").state(state).build();
    }
}
