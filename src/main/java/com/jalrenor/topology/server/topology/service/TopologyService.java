/*
 * Serves the service topology by keeping stored nodes current from heartbeats and answering reads
 * with stored nodes merged with multi-tenant (MT) nodes. Heartbeats go to the storage service, and
 * their created and deleted counts come back as a report. Reads ask the dispatcher which MT nodes
 * apply and whether stored nodes join in, then merge both lists. Each read writes the merged
 * list's size into an expiring cache keyed by tenant id, or by "single-tenant" when no tenant
 * context exists. getNumberOfServiceNodes returns a snapshot of that cache, and tenant deletion
 * events evict the tenant's entry.
 */
package com.jalrenor.topology.server.topology.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.multitenant.TenantRegistryEvent;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.topology.model.RefreshResult;
import com.jalrenor.topology.server.topology.model.ServiceNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TopologyService {

    private final TenantContextService tenantContextService;
    private final TopologyStorageService topologyStorageService;

    private final MtTopologyDispatcher mtTopologyDispatcher;

    /**
     * Holds the size of the merged list from the latest getTopology call for each tenant key, so
     * it is filled only by reads and never by heartbeats.
     */
    private final Cache<String, Integer> numberOfServiceNodesCache;

    private final ServiceNodeMerger serviceNodeMerger;

    @Autowired
    public TopologyService(
            TenantContextService tenantContextService,
            TopologyStorageService topologyStorageService,
            MtTopologyDispatcher mtTopologyDispatcher,
            ConfigurationProvider configurationProvider
    ) {
        // Spring injects through this constructor, which builds a new merger; the package-private
        // constructor below accepts any merger directly.
        this(
                tenantContextService,
                topologyStorageService,
                mtTopologyDispatcher,
                configurationProvider,
                new ServiceNodeMerger()
        );
    }

    TopologyService(
            TenantContextService tenantContextService,
            TopologyStorageService topologyStorageService,
            MtTopologyDispatcher mtTopologyDispatcher, ConfigurationProvider configurationProvider,
            ServiceNodeMerger serviceNodeMerger
    ) {
        this.tenantContextService = tenantContextService;
        this.topologyStorageService = topologyStorageService;
        this.mtTopologyDispatcher = mtTopologyDispatcher;
        // Expiry counts from the last write, so each getTopology call restarts the timer for that
        // tenant, and a tenant that stops reading drops out of the counts after the configured
        // duration.
        this.numberOfServiceNodesCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configurationProvider
                        .getMetricsConfiguration()
                        .getNumberOfServicesCacheTimeoutDuration())
                .build();
        this.serviceNodeMerger = serviceNodeMerger;
    }

    public Map<String, Integer> getNumberOfServiceNodes() {
        // Copying the live map view gives callers a snapshot that later puts, invalidations or
        // expirations do not change.
        return new HashMap<>(numberOfServiceNodesCache.asMap());
    }

    public HeartbeatReport recordServiceNodes(ServiceNode... servicesList) {
        // A null array returns a report of 0 created and 0 deleted without calling storage, but an
        // empty array (a call with no arguments) is still passed to storage.
        int createdCount = 0;
        int deletedCount = 0;
        if (servicesList != null) {
            RefreshResult refreshResult = topologyStorageService.refreshServiceNode(servicesList);
            createdCount += refreshResult.getCreatedCount();
            deletedCount += refreshResult.getDeleteCount();
        }
        return new HeartbeatReport(createdCount, deletedCount);
    }

    public List<ServiceNode> getTopology() {
        // The dispatcher decides which MT nodes the caller sees and whether the stored (ST) nodes
        // are included.
        MtTopologyDispatcher.Result mtResult = mtTopologyDispatcher.resolve();
        // When stored nodes are excluded, an empty list goes into the merge, so the result is
        // built from the dispatcher's MT nodes alone.
        List<ServiceNode> stServiceNodes = mtResult.includeStServices() ? topologyStorageService.getTopology() : List.of();
        // Merge the service nodes from the single-tenant node with the multi-tenant service nodes
        List<ServiceNode> serviceNodes = serviceNodeMerger.merge(stServiceNodes, mtResult.mtNodes());

        // The cached value is the size of the merged list, not of either input, and it is written
        // for every call, even when the list is empty.
        tenantContextService
                .getTenantContext()
                .map(TenantContext::getId)
                .ifPresentOrElse(
                        tenantId -> numberOfServiceNodesCache.put(tenantId, serviceNodes.size()),
                        () -> {
                            // Single-tenant ctx, let's cache the number under single-tenant
                            numberOfServiceNodesCache.put(
                                    "single-tenant",
                                    serviceNodes.size()
                            );
                        }
                );
        return serviceNodes;
    }

    public boolean deleteNode(ServiceId serviceId, String nodeId) {
        // Only the node id and the service id are set, so storage receives this partial node to
        // identify the entry; the boolean is whatever storage returns.
        ServiceNode serviceNode = ServiceNode.builder()
                .nodeId(nodeId)
                .serviceId(serviceId)
                .build();
        return topologyStorageService.deleteServiceNode(serviceNode);
    }

    @EventListener
    public void onTenantRegistryEvent(TenantRegistryEvent event) {
        log.debug("Received tenant registry event: {}", event);
        // Only DELETED events evict the entry; other event types are just logged, and without
        // eviction a deleted tenant's count would stay until expiry.
        if (event.type() == TenantRegistryEvent.Type.DELETED) {
            log.info("Removing number of services cache for tenant {}", event.tenantId());
            numberOfServiceNodesCache.invalidate(event.tenantId());
        }
    }

}
