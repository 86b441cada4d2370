/*
 * Combines single-tenant (ST) and multi-tenant (MT) service nodes into one topology list. merge
 * first splits the ST nodes into shutting-down and other nodes, recording the service ids of the
 * others. It then appends the kept shutting-down ST nodes and finally the MT nodes, filtering both
 * by service type. The output order is: non-shutting-down ST nodes in input order, then kept
 * shutting-down ST nodes, then MT nodes. No step removes duplicates.
 */
package com.jalrenor.topology.server.topology.service;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.jalrenor.topology.server.topology.model.ServiceNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.common.ServiceId;

public class ServiceNodeMerger {

    /**
     * Only this exact state string counts as shutting down; a node in any other state is treated
     * as healthy and can hide MT nodes of its type.
     */
    public static final String SHUTTING_DOWN_STATE = Serviceregistry.ServiceState.SHUTTING_DOWN.name();

    public List<ServiceNode> merge(List<ServiceNode> stServices, List<ServiceNode> mtServices) {
        // Passing false drops any MT node whose service type already has a non-shutting-down ST
        // node.
        return merge(stServices, mtServices, false);
    }

    /**
     * Merge single-tenant and multi-tenant service nodes into a single topology list.
     *
     * <ul>
     *   <li>Single-tenant nodes that are not SHUTTING_DOWN pass through.</li>
     *   <li>A SHUTTING_DOWN single-tenant node is kept when a non-shutting-down single-tenant
     *       node has the same service id, when {@code keepAllMtServices} is {@code true}, or
     *       when no MT node has its service type.</li>
     *   <li>MT nodes are appended, except that when {@code keepAllMtServices} is {@code false},
     *       MT nodes whose service type already has a non-shutting-down single-tenant node are
     *       dropped.</li>
     * </ul>
     */
    public List<ServiceNode> merge(List<ServiceNode> stServices, List<ServiceNode> mtServices, boolean keepAllMtServices) {
        // Sized for the worst case, in which every input node is kept.
        List<ServiceNode> nodes = new ArrayList<>(stServices.size() + mtServices.size());

        List<ServiceNode> shuttingDownStServices = new ArrayList<>();
        Set<ServiceId> healthyStIds = new HashSet<>();
        // This must run first because the healthy id set, and the healthy type set derived from
        // it, feed both filters below.
        partitionStServices(stServices, nodes, shuttingDownStServices, healthyStIds);

        Set<String> mtServiceTypes = serviceTypesOf(mtServices);
        // Example: healthy ST ids {(a,1)} and MT types {a,b}; with keepAllMtServices false, the MT
        // node of type a is dropped and the MT node of type b is kept.
        Set<String> healthyStServiceTypes = serviceTypesOf(healthyStIds);

        appendShuttingDownStServices(shuttingDownStServices, healthyStIds, mtServiceTypes, keepAllMtServices, nodes);
        appendMtServices(mtServices, healthyStServiceTypes, keepAllMtServices, nodes);

        return nodes;
    }

    private static void partitionStServices(List<ServiceNode> stServices,
                                            List<ServiceNode> healthyOut,
                                            List<ServiceNode> shuttingDownOut,
                                            Set<ServiceId> healthyIdsOut) {
        for (ServiceNode stService : stServices) {
            if (SHUTTING_DOWN_STATE.equals(stService.getState())) {
                shuttingDownOut.add(stService);
            } else {
                healthyOut.add(stService);
                healthyIdsOut.add(stService.getServiceId());
            }
        }
    }

    private static void appendShuttingDownStServices(List<ServiceNode> shuttingDown,
                                                     Set<ServiceId> healthyStIds,
                                                     Set<String> mtServiceTypes,
                                                     boolean keepAllMtServices,
                                                     List<ServiceNode> out) {
        for (ServiceNode stService : shuttingDown) {
            if (shouldKeepShuttingDownSt(stService, healthyStIds, mtServiceTypes, keepAllMtServices)) {
                out.add(stService);
            }
        }
    }

    private static boolean shouldKeepShuttingDownSt(ServiceNode stService,
                                                    Set<ServiceId> healthyStIds,
                                                    Set<String> mtServiceTypes,
                                                    boolean keepAllMtServices) {
        // This matches on the full ServiceId, both type and instance, so a shutting-down entry
        // whose id also has a live ST entry is always kept.
        if (healthyStIds.contains(stService.getServiceId())) {
            return true;
        }
        if (keepAllMtServices) {
            return true;
        }
        // Example: a shutting-down node of type a with MT types {a} is dropped, so the MT node
        // stands in for it; one of type c with no MT node is kept.
        return !mtServiceTypes.contains(stService.getServiceId().getServiceType());
    }

    private static void appendMtServices(List<ServiceNode> mtServices,
                                         Set<String> healthyStServiceTypes,
                                         boolean keepAllMtServices,
                                         List<ServiceNode> out) {
        for (ServiceNode mtService : mtServices) {
            // When keepAllMtServices is true, every MT node is appended, even next to a healthy ST
            // node of the same type.
            if (!keepAllMtServices && healthyStServiceTypes.contains(mtService.getServiceId().getServiceType())) {
                continue;
            }
            out.add(mtService);
        }
    }

    private static Set<String> serviceTypesOf(List<ServiceNode> services) {
        Set<String> types = new HashSet<>();
        for (ServiceNode service : services) {
            types.add(service.getServiceId().getServiceType());
        }
        return types;
    }

    private static Set<String> serviceTypesOf(Set<ServiceId> serviceIds) {
        Set<String> types = new HashSet<>();
        for (ServiceId serviceId : serviceIds) {
            types.add(serviceId.getServiceType());
        }
        return types;
    }
}
