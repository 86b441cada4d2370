/*
 * Keeps the stored topology in step with what routers report, and tells the rest of the
 * application when it changes. refreshServiceNode runs inside one transaction that it opens and
 * closes by hand. It loads the stored rows of the reporting routers, fills in missing version data
 * for the incoming nodes, and matches incoming endpoints to stored ones by EndpointKey. It then
 * creates, updates and deletes rows through TopologyRepository. A shared flag and two counters are
 * threaded through the private helpers and decide the RefreshResult and whether an UpdateEvent is
 * published. The delete methods publish an event only when rows were removed.
 */
package com.jalrenor.topology.server.topology.db;

import com.jalrenor.topology.common.utils.StringUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.TopologyStorageException;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;
import com.jalrenor.topology.server.accessclient.NodeVersion;
import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.topology.model.RefreshResult;
import com.jalrenor.topology.server.topology.model.ServiceNode;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import static java.lang.String.format;
import static java.util.stream.Collectors.groupingBy;

@Slf4j
@Service
@AllArgsConstructor
public class TopologyStorageService {
    private static final String GET_TOPOLOGY_ERROR = "Unable to get topology";

    private final TopologyRepository topologyRepository;
    private final ApplicationEventPublisher eventPublisher;
    private final PlatformTransactionManager transactionManager;
    /**
     * Every created and last_updated timestamp written here comes from clock.millis().
     */
    private final Clock clock;
    private final AccessClientProvider accessClientProvider;
    private final ConfigurationProvider configurationProvider;
    private final ServiceIdProvider serviceIdProvider;

    /**
     * Only routers named by the incoming nodes are touched; rows of other routers are neither read
     * nor deleted. Stored rows of these routers that are missing from the request are deleted, so
     * each call replaces the whole endpoint set of its routers.
     */
    @Nonnull
    public RefreshResult refreshServiceNode(@Nonnull ServiceNode... serviceNodes) {
        DefaultTransactionDefinition txDef = new DefaultTransactionDefinition();
        // Every repository call below runs inside this transaction until the commit or rollback.
        TransactionStatus tx = transactionManager.getTransaction(txDef);
        // The atomic holders let the private helpers change these values for the caller.
        AtomicBoolean sendUpdate = new AtomicBoolean(false);
        AtomicInteger savedCount = new AtomicInteger(0);
        AtomicInteger deletedCount = new AtomicInteger(0);

        try {
            Set<String> routerIds = Arrays.stream(serviceNodes)
                    .map(ServiceNode::getRouterId)
                    .collect(Collectors.toSet());

            // This read happens before any write, so the map shows the state at the start of the
            // transaction.
            Map<EndpointKey, List<DbEndpoint>> existingEndpointsByKey = groupDbEndpointsByKey(routerIds);
            // Version lookups happen here, inside the open transaction, and may call the access
            // client for each node that lacks complete version data.
            List<DbEndpoint> requestedEndpoints = patchServiceNodeVersion(serviceNodes);

            List<DbEndpoint> toCreate = new ArrayList<>();
            List<DbEndpoint> toUpdate = new ArrayList<>();

            // analyzeEndpoints takes each matched stored row out of existingEndpointsByKey. After
            // it runs, the map holds only stored rows that no requested endpoint claimed, and
            // these become the delete list below.
            analyzeEndpoints(sendUpdate, existingEndpointsByKey, requestedEndpoints, toCreate, toUpdate);
            createEndpoints(sendUpdate, savedCount, routerIds, toCreate);
            updateEndpoints(savedCount, routerIds, toUpdate);
            // For example, with stored rows A and B and requested endpoints A and C: A is updated,
            // C is created, and B, left in the map, is deleted.
            List<DbEndpoint> endPointToDelete = existingEndpointsByKey.values().stream().flatMap(Collection::stream).toList();
            deleteEndpoints(sendUpdate, deletedCount, routerIds, endPointToDelete);
        } catch (Exception e) {
            // if any exception occur, do rollback transaction
            transactionManager.rollback(tx);
            // Rethrowing the caught Exception compiles because the try block throws no checked
            // exception; the helpers wrap SQLException in TopologyStorageException.
            throw e;
        }

        // Commit the transaction
        transactionManager.commit(tx);

        // savedCount covers both created and updated rows, so 2 inserts and 3 updates give 5
        // saved. deletedCount comes only from deletes.
        RefreshResult result = new RefreshResult(savedCount.get(), deletedCount.get());

        // The event is published only after the commit, so listeners never hear of rolled-back
        // changes. A refresh that only renews last_updated on unchanged rows publishes nothing.
        if (sendUpdate.get()) {
            publishUpdate("refreshServiceNode");
        }

        return result;
    }

    /**
     * Each incoming node is given version data if needed, in input order, and is then expanded by
     * the mapper into its DbEndpoint rows.
     */
    List<DbEndpoint> patchServiceNodeVersion(ServiceNode[] serviceNodes) {
        return Arrays.stream(serviceNodes)
                .map(this::addVersionInfoIfNeeded)
                .flatMap(s -> ServiceNodeMapper.MAPPER.serviceNodeToDbEndpoints(s).stream())
                .toList();
    }

    private ServiceNode addVersionInfoIfNeeded(ServiceNode serviceNode) {
        // Both version and revision must be non-blank to skip this step; if either is blank, both
        // are taken from one source below.
        if (StringUtils.isNotBlank(serviceNode.getVersion()) && StringUtils.isNotBlank(serviceNode.getRevision())) {
            return serviceNode;    // No changes needed
        }

        // Nodes of the topology service itself take service id, version and revision from local
        // configuration, so no remote call is made for them. Their service id is replaced as well.
        if (isTopologyServiceNode(serviceNode)) {
            log.debug("Adding topology details");
            return serviceNode.toBuilder()
                    .serviceId(serviceIdProvider.getServiceId())
                    .version(configurationProvider.getVersion())
                    .revision(configurationProvider.getRevision())
                    .build();
        }

        // Version and revision are part of EndpointKey, so the result here decides whether an
        // incoming endpoint matches a stored row.
        return fetchMissingVersionFromAccess(serviceNode);
    }

    private boolean isTopologyServiceNode(ServiceNode serviceNode) {
        return "jftpl".equals(serviceNode.getServiceId().getServiceType());
    }

    private ServiceNode fetchMissingVersionFromAccess(ServiceNode serviceNode) {
        Optional<NodeVersion> optionalNodeVersion = accessClientProvider.getAccessClient()
                .getVersion(serviceNode.getServiceId(), serviceNode.getNodeId());

        if (optionalNodeVersion.isPresent()) {
            NodeVersion nodeVersion = optionalNodeVersion.get();
            log.debug("Found version: {}", nodeVersion);
            return serviceNode.toBuilder()
                    .version(nodeVersion.version())
                    .revision(nodeVersion.revision())
                    .build();
        }

        log.debug("No version found for service: {} {}", serviceNode.getServiceId(), serviceNode.getNodeId());
        // With no version found the node is returned unchanged; null fields become empty strings
        // in EndpointKey.
        return serviceNode;
    }

    /**
     * Matching uses EndpointKey only. State and capabilities are not in the key, so a change in
     * either updates the row in place. A change in port or version finds no match, which gives a
     * new row plus a delete of the old one.
     */
    private void analyzeEndpoints(AtomicBoolean sendUpdate,
                                  Map<EndpointKey, List<DbEndpoint>> existingEndpointsByKey,
                                  List<DbEndpoint> requestedEndpoints,
                                  List<DbEndpoint> toCreate,
                                  List<DbEndpoint> toUpdate) {
        for (DbEndpoint requestEndpoint : requestedEndpoints) {
            EndpointKey endpointKey = EndpointKey.fromDbEndpoint(requestEndpoint);
            List<DbEndpoint> existingEndpoints = existingEndpointsByKey.get(endpointKey);
            if (existingEndpoints != null && !existingEndpoints.isEmpty()) {
                // This takes the first row in query order, which no ORDER BY fixes. Each duplicate
                // requested key consumes one more row. Once the list is empty, a further duplicate
                // is created as a new row.
                DbEndpoint existingEndpoint = existingEndpoints.remove(0);
                if (!Objects.equals(existingEndpoint.state(), requestEndpoint.state())
                        || !Objects.equals(existingEndpoint.capabilities(), requestEndpoint.capabilities())) {
                    // Only a changed state or capabilities counts as news. An unchanged endpoint
                    // still gets a new last_updated but raises no event.
                    sendUpdate.set(true);
                }
                // The stored row keeps its id and created time, and updateEndpoints targets the
                // row by that id.
                toUpdate.add(existingEndpoint.toBuilder()
                        .state(requestEndpoint.state())
                        .capabilities(requestEndpoint.capabilities())
                        .lastUpdated(clock.millis())
                        .build());
            } else {
                toCreate.add(requestEndpoint);
            }
        }
    }

    /**
     * This runs before updateEndpoints, so when the flag is set from savedCount here, that counter
     * holds only the rows just created.
     */
    private void createEndpoints(AtomicBoolean sendUpdate, AtomicInteger savedCount, Set<String> routerIds, List<DbEndpoint> toCreate) {
        if (!toCreate.isEmpty()) {
            try {
                savedCount.addAndGet(createEndpoints(toCreate, clock.millis()));
                sendUpdate.set(savedCount.get() > 0);
            } catch (SQLException e) {
                throw new TopologyStorageException(format("create endpoint of routerId: '%s' failed",
                        String.join(",", routerIds)), e);
            }
        }
    }

    /**
     * created and last_updated get the one timestamp passed in, so all rows from one refresh share
     * the same time.
     */
    private int createEndpoints(List<DbEndpoint> dbEndpoints, long callTimestamp) throws SQLException {
        if (dbEndpoints == null || dbEndpoints.isEmpty()) {
            return 0;
        }

        DbEndpoint[] endpoints = dbEndpoints.stream()
                .map(e -> e.toBuilder().created(callTimestamp).lastUpdated(callTimestamp).build())
                .toArray(DbEndpoint[]::new);
        return topologyRepository.createEndpoint(endpoints);
    }

    private void updateEndpoints(AtomicInteger savedCount, Set<String> routerIds, List<DbEndpoint> toUpdate) {
        if (!toUpdate.isEmpty()) {
            try {
                // update in endpoint id order
                toUpdate.sort(Comparator.comparing(DbEndpoint::id));
                // The repository returns a summed affected-row count, so an id deleted in the
                // meantime adds 0 to savedCount.
                int updatedCount = topologyRepository.updateEndpoints(toUpdate);
                savedCount.addAndGet(updatedCount);
            } catch (SQLException e) {
                throw new TopologyStorageException(format("update endpoint of routerId: '%s' failed",
                        String.join(",", routerIds)), e);
            }
        }
    }

    private void deleteEndpoints(AtomicBoolean sendUpdate, AtomicInteger deletedCount, Set<String> routerIds, List<DbEndpoint> endPointToDelete) {
        if (!endPointToDelete.isEmpty()) {
            try {
                int deletedRows = topologyRepository.deleteEndpoints(endPointToDelete);
                // The flag depends on rows actually removed; 0 deleted rows leaves it as it was.
                if (deletedRows > 0) {
                    sendUpdate.set(true);
                }
                deletedCount.addAndGet(deletedRows);
            } catch (SQLException e) {
                throw new TopologyStorageException(format("delete endpoint of routerId: '%s' failed",
                        String.join(",", routerIds)), e);
            }
        }
    }

    /**
     * Stored rows with equal key fields share one list. An SQLException is wrapped with the joined
     * router ids in the message.
     */
    private Map<EndpointKey, List<DbEndpoint>> groupDbEndpointsByKey(Set<String> routerIds) {
        try {
            return topologyRepository.getTopology(routerIds).stream()
                    .collect(groupingBy(EndpointKey::fromDbEndpoint));
        } catch (SQLException e) {
            throw new TopologyStorageException(format("Unable to find topology for router ids : %s",
                    String.join(",", routerIds)), e);
        }
    }

    @Nonnull
    public List<ServiceNode> getTopology() {
        try {
            List<DbEndpoint> allEndpoints = topologyRepository.getTopology();
            return ServiceNodeMapper.MAPPER.dbEndpointsToServiceNodes(allEndpoints);
        } catch (SQLException e) {
            throw new TopologyStorageException(GET_TOPOLOGY_ERROR, e);
        }
    }

    public boolean deleteServiceNode(ServiceNode serviceNode) {
        try {
            // The service_id column is matched against the ServiceId's formatted name, so only
            // rows stored in that form are removed.
            boolean result = topologyRepository.deleteServiceNode(serviceNode.getServiceId().getFormattedName(),
                    serviceNode.getNodeId()) > 0;
            if (result) {
                publishUpdate("deleteServiceNode");
            }

            return result;
        } catch (SQLException e) {
            throw new TopologyStorageException("Could not delete serviceNode serviceId: " + serviceNode.getServiceId() +
                    " and nodeId:" + serviceNode.getNodeId(), e);
        }
    }

    public int deleteTopology() {
        int result;
        try {
            result = topologyRepository.deleteTopology();
        } catch (SQLException e) {
            throw new TopologyStorageException("Could not delete all the topology", e);
        }

        // The event is published outside the try, only after the delete has returned. An empty
        // table gives 0 and no event.
        if (result > 0) {
            publishUpdate("deleteTopology");
        }

        return result;
    }

    public int deleteStaleNodes(long cutoffTime) {
        try {
            // A row is removed only if its last_updated is strictly below cutoffTime, the same
            // millisecond scale that clock.millis() writes here.
            int result = topologyRepository.deleteStaleNodes(cutoffTime);

            if (result > 0) {
                publishUpdate("deleteStaleNodes");
            }

            return result;
        } catch (SQLException e) {
            throw new TopologyStorageException("Unable to delete stale nodes", e);
        }
    }

    /**
     * The event carries no data, and trigger appears only in the debug log, so listeners cannot
     * tell which operation fired it.
     */
    private void publishUpdate(String trigger) {
        UpdateEvent event = UpdateEvent.builder().build();
        log.debug("Publishing topology update event after {}: {}", trigger, event);
        eventPublisher.publishEvent(event);
    }

    /**
     * The key leaves out id, state, capabilities and both timestamps, so those fields never
     * prevent a match.
     */
    @Builder
    private record EndpointKey(String serviceId, String nodeId, String routerId, String ip, int port, String paths, boolean isSecure,
                               String version, String revision, String availabilityZoneId) {
        /**
         * Null strings become "", so a stored null and a requested empty value compare equal. For
         * example, a row with a null availability zone matches a request with an empty one.
         */
        private static EndpointKey fromDbEndpoint(DbEndpoint dbEndpoint) {
            return EndpointKey.builder()
                    .ip(Optional.ofNullable(dbEndpoint.ip()).orElse(""))
                    .nodeId(Optional.ofNullable(dbEndpoint.nodeId()).orElse(""))
                    .serviceId(Optional.ofNullable(dbEndpoint.serviceId()).orElse(""))
                    .routerId(Optional.ofNullable(dbEndpoint.routerId()).orElse(""))
                    .paths(Optional.ofNullable(dbEndpoint.paths()).orElse(""))
                    .port(dbEndpoint.port())
                    .isSecure(dbEndpoint.secure())
                    .version(Optional.ofNullable(dbEndpoint.version()).orElse(""))
                    .revision(Optional.ofNullable(dbEndpoint.revision()).orElse(""))
                    .availabilityZoneId(Optional.ofNullable(dbEndpoint.availabilityZoneId()).orElse(""))
                    .build();
        }
    }
}
