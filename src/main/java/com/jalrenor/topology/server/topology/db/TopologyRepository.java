/*
 * Maps endpoint rows of the tpl_topology table to DbEndpoint records and back. SQL execution,
 * batching and row mapping go through one SqlDaoHelper that is built in the constructor. Inserts
 * bind fifteen values per row in the same order as ALL_COLUMNS, and reads turn each row back into
 * a DbEndpoint through getFromResultSet. Stale-node queries compare last_updated with a
 * millisecond cutoff. The other methods select or delete by service and node, by router, by id, or
 * across the whole table.
 */
package com.jalrenor.topology.server.topology.db;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.stereotype.Repository;

import static java.lang.String.format;

@Slf4j
@Repository
public class TopologyRepository {
    private static final int BATCH_SIZE = 2000;
    /**
     * The table name is also written out literally in getTopology(Set) and updateEndpoints, so
     * renaming the table means changing those strings too.
     */
    private static final String TOPOLOGY_TABLE = "tpl_topology";
    private static final String ID_COLUMN = "id";
    private static final String SERVICE_ID_COLUMN = "service_id";
    private static final String NODE_ID_COLUMN = "node_id";
    private static final String ROUTER_ID_COLUMN = "router_id";
    private static final String CREATED_COLUMN = "created";
    private static final String IP_COLUMN = "ip";
    private static final String PORT_COLUMN = "port";
    private static final String IS_SECURE_COLUMN = "secure";
    private static final String PATHS_COLUMN = "paths";
    private static final String STATE_COLUMN = "state";
    private static final String LAST_UPDATED_COLUMN = "last_updated";
    private static final String VERSION = "version";
    private static final String REVISION = "revision";
    private static final String AVAILABILITY_ZONE_ID = "availability_zone_id";
    private static final String CAPABILITIES = "capabilities";
    /**
     * This column order is the binding order for inserts. The value stream in createEndpoint must
     * list its fifteen values in exactly this sequence, so adding a column means changing the
     * format string, this list, that stream and the count 15 together.
     */
    private static final String ALL_COLUMNS = String.format(
            "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
            ID_COLUMN, SERVICE_ID_COLUMN, NODE_ID_COLUMN, ROUTER_ID_COLUMN, CREATED_COLUMN, IP_COLUMN, PORT_COLUMN,
            IS_SECURE_COLUMN, PATHS_COLUMN, STATE_COLUMN, LAST_UPDATED_COLUMN, VERSION, REVISION,
            AVAILABILITY_ZONE_ID, CAPABILITIES);
    /**
     * The comparison is strict, here and in DELETE_STALE_NODES_SQL: with a cutoff of 1000, a row
     * last updated at 999 matches and one at 1000 does not.
     */
    private static final String SELECT_STALE_NODES_SQL = format("SELECT * FROM %s WHERE %s < ?", TOPOLOGY_TABLE,
            LAST_UPDATED_COLUMN);
    private static final String SELECT_NODES_BY_SERVICE_NODE_SQL = format(
            "SELECT * FROM %s WHERE %s = ? AND %s = ?", TOPOLOGY_TABLE, SERVICE_ID_COLUMN, NODE_ID_COLUMN);
    private static final String DELETE_STALE_NODES_SQL = format("DELETE FROM %s WHERE %s < ?", TOPOLOGY_TABLE,
            LAST_UPDATED_COLUMN);
    /**
     * Every method goes through this one helper, which carries the table name, the row mapper and
     * the batch size set in the constructor.
     */
    private final SqlDaoHelper<DbEndpoint> topologyDaoHelper;

    public TopologyRepository(JdbcHelper jdbcHelper, DbTypeProvider dbTypeProvider) {
        // getFromResultSet is passed as the row mapper, so every read method returns rows decoded
        // by the column names used there.
        topologyDaoHelper = new SqlDaoHelper<>(jdbcHelper, dbTypeProvider.getDbType(), TOPOLOGY_TABLE,
                this::getFromResultSet, BATCH_SIZE);
    }

    /**
     * Each row gets a fresh random UUID as its id, so any id already on the passed DbEndpoint is
     * ignored. Inserting the same endpoint twice gives two rows.
     */
    public int createEndpoint(@Nonnull DbEndpoint... dbEndpoints) throws SQLException {
        // The secure flag is written through DaoUtils.booleanAsByte, while getFromResultSet reads
        // it back with getBoolean.
        Function<DbEndpoint, Stream<Object>> valuesProvider = dbEndpoint -> Stream.of(UUID.randomUUID().toString(),
                dbEndpoint.serviceId(), dbEndpoint.nodeId(), dbEndpoint.routerId(), dbEndpoint.created(),
                dbEndpoint.ip(), dbEndpoint.port(), DaoUtils.booleanAsByte(dbEndpoint.secure()), dbEndpoint.paths(),
                dbEndpoint.state(), dbEndpoint.lastUpdated(), dbEndpoint.version(), dbEndpoint.revision(),
                dbEndpoint.availabilityZoneId(), dbEndpoint.capabilities());
        // 15 is the number of values per row. It must equal both the column count in ALL_COLUMNS
        // and the number of values in the stream above.
        return topologyDaoHelper.paginationCreate(format("%s (%s)", TOPOLOGY_TABLE, ALL_COLUMNS), 15, valuesProvider,
                dbEndpoints);
    }

    @Nonnull
    public List<DbEndpoint> getStaleNodes(long cutoffTime) throws SQLException {
        log.debug("Searching for Nodes in that are older then {} (in milli)", cutoffTime);
        // Returns whole rows whose last_updated is below cutoffTime, in milliseconds. These are
        // the same rows deleteStaleNodes would remove for that cutoff.
        return topologyDaoHelper.findAllByQuery(SELECT_STALE_NODES_SQL, cutoffTime);
    }

    public int deleteServiceNode(@Nonnull String serviceId, @Nonnull String nodeId) throws SQLException {
        log.debug("Deleting all endpoints in db for serviceId: {} nodeId: {}", serviceId, nodeId);
        // Both pairs must match, so only rows that have this service id and this node id together
        // are removed. The result is the number of rows deleted.
        return topologyDaoHelper.deleteByProperties(Arrays.asList(Pair.of(SERVICE_ID_COLUMN, serviceId),
                Pair.of(NODE_ID_COLUMN, nodeId)));
    }

    public void deleteTopology(@Nonnull String routerId) throws SQLException {
        // Removes every row of one router and discards the row count, unlike the other delete
        // methods.
        topologyDaoHelper.deleteByProperty(ROUTER_ID_COLUMN, routerId);
    }

    public int deleteTopology() throws SQLException {
        log.debug("Deleting all endpoints in db");
        // Empties the whole table and returns how many rows were removed.
        return topologyDaoHelper.deleteAll();
    }

    public int deleteStaleNodes(long cutoffTime) throws SQLException {
        log.debug("Searching for Nodes in that are older then {} (in milli)", cutoffTime);
        // Deletes without reading first, so rows whose last_updated equals cutoffTime survive.
        return topologyDaoHelper.executeUpdate(DELETE_STALE_NODES_SQL, cutoffTime);
    }

    public List<DbEndpoint> getServiceNode(String serviceId, String nodeId) throws SQLException {
        log.debug("Searching for Node with service id {}", serviceId);
        // The two values are bound in order to the service_id and node_id placeholders, although
        // the log shows only the service id.
        return topologyDaoHelper.findAllByQuery(SELECT_NODES_BY_SERVICE_NODE_SQL, serviceId, nodeId);
    }

    @Nonnull
    public List<DbEndpoint> getTopology() throws SQLException {
        log.debug("Getting all DbEndpoint in db");
        return topologyDaoHelper.getAll();
    }

    public List<DbEndpoint> getTopology(Set<String> routerIds) throws SQLException {
        String joinedRouterIds = String.join(",", routerIds);
        log.debug("Searching for Node with router id {}", joinedRouterIds);
        // routerIds is copied with Set.copyOf, which throws NullPointerException on a null
        // element. The copy goes to the helper's paginated lookup along with the fragment naming
        // the table and the router_id column.
        return topologyDaoHelper.findByFieldWithPagination(ALL_COLUMNS, "tpl_topology WHERE router_id", Set.copyOf(routerIds));
    }

    /**
     * Runs one UPDATE per endpoint and sums the affected-row counts, so an id no longer in the
     * table adds 0 and an empty list returns 0. Only state, last_updated and capabilities are
     * written; every other column keeps its stored value.
     */
    public int updateEndpoints(List<DbEndpoint> toUpdate) throws SQLException {
        int res = 0;
        for (DbEndpoint oneEndpoint : toUpdate) {
            String query = "UPDATE tpl_topology SET state = ?, last_updated = ?, capabilities = ? WHERE id = ?";
            res += topologyDaoHelper.executeUpdate(query, oneEndpoint.state(), oneEndpoint.lastUpdated(),
                    oneEndpoint.capabilities(), oneEndpoint.id());
        }
        return res;
    }

    public int deleteEndpoints(Collection<DbEndpoint> dbEndpoints) throws SQLException {
        // Only the ids of the passed endpoints are used; they go to the helper's paginated delete
        // on the id column.
        return topologyDaoHelper.paginationDelete("id", List.of(), Function.identity(),
                dbEndpoints.stream()
                        .map(DbEndpoint::id)
                        .toArray());
    }

    /**
     * Columns are read by name, so their order in the SELECT does not matter. getLong and getInt
     * return 0 for SQL NULL, so a missing created, last_updated or port comes back as 0.
     */
    private DbEndpoint getFromResultSet(ResultSet resultSet) throws SQLException {
        return new DbEndpoint(resultSet.getString(ID_COLUMN), resultSet.getString(SERVICE_ID_COLUMN),
                resultSet.getString(NODE_ID_COLUMN), resultSet.getString(ROUTER_ID_COLUMN),
                resultSet.getLong(CREATED_COLUMN), resultSet.getString(IP_COLUMN), resultSet.getInt(PORT_COLUMN),
                resultSet.getBoolean(IS_SECURE_COLUMN), resultSet.getString(PATHS_COLUMN),
                resultSet.getString(STATE_COLUMN), resultSet.getLong(LAST_UPDATED_COLUMN),
                resultSet.getString(VERSION), resultSet.getString(REVISION), resultSet.getString(AVAILABILITY_ZONE_ID),
                resultSet.getString(CAPABILITIES));
    }
}
