/*
 * Runs the repository's SQL on three database types (derby, postgresql and mariadb). Each database
 * is created, given a data source and migrated the first time its type is requested. The per-class
 * lifecycle lets every later test of that type reuse it. Each test starts from an empty table
 * because repository() deletes the whole topology before returning. The tests cover create, update
 * in place and delete by node, the stale cutoff, and reads and deletes of 2101 rows. All databases
 * and data sources are closed in reverse order after the last test.
 */
package com.jalrenor.topology.server.topology.db;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.TestDatabase;
import com.jalrenor.topology.server.changelogs.FlywayFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The repository's SQL on each platform's migrated schema; one database per platform for the class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TopologyRepositoryTest {
    /**
     * Caches one repository per database type, filled on the first request for that type.
     */
    private final Map<String, TopologyRepository> repositories = new HashMap<>();
    /**
     * Filled in the order database, then data source, so closing in reverse shuts each data source
     * before its database.
     */
    private final List<AutoCloseable> resources = new ArrayList<>();

    @ParameterizedTest
    @ValueSource(strings = {"derby", "postgresql", "mariadb"})
    void createsUpdatesInPlaceAndDeletesByNode(String type) throws Exception {
        TopologyRepository repository = repository(type);
        // createEndpoint takes any number of endpoints and returns the number of rows inserted.
        assertThat(repository.createEndpoint(endpoint("n1", "r1", 1000), endpoint("n2", "r2", 1000))).isEqualTo(2);
        DbEndpoint stored = repository.getServiceNode("jfrt@01abc", "n1").getFirst();
        // The id is assigned on insert, so every field but the id must round-trip unchanged.
        assertThat(stored).usingRecursiveComparison().ignoringFields("id").isEqualTo(endpoint("n1", "r1", 1000));

        // only state, last_updated and capabilities are written; an id no longer there counts 0
        DbEndpoint changed = stored.toBuilder().state("SHUTTING_DOWN").lastUpdated(2000).capabilities("[]").build();
        // The ip change is ignored, since the stored row equals changed with its old ip. The id
        // "gone" matches no row, so the total is 1 rather than 2.
        assertThat(repository.updateEndpoints(List.of(changed.toBuilder().ip("10.9.9.9").build(),
                stored.toBuilder().id("gone").build()))).isEqualTo(1);
        assertThat(repository.getServiceNode("jfrt@01abc", "n1")).containsExactly(changed);

        // Returns the number of rows deleted for that service and node; n2's row remains.
        assertThat(repository.deleteServiceNode("jfrt@01abc", "n1")).isEqualTo(1);
        assertThat(repository.getTopology()).extracting(DbEndpoint::nodeId).containsExactly("n2");
    }

    @ParameterizedTest
    @ValueSource(strings = {"derby", "postgresql", "mariadb"})
    void staleMeansOlderThanTheCutoff(String type) throws Exception {
        TopologyRepository repository = repository(type);
        repository.createEndpoint(endpoint("n1", "r1", 1000), endpoint("n2", "r2", 2000));
        // The cutoff is strict: n1 at 1000 is stale, but n2 at exactly 2000 is not.
        assertThat(repository.getStaleNodes(2000)).extracting(DbEndpoint::nodeId).containsExactly("n1");
        assertThat(repository.deleteStaleNodes(2000)).isEqualTo(1);
        assertThat(repository.getTopology()).extracting(DbEndpoint::nodeId).containsExactly("n2");
    }

    @ParameterizedTest
    @ValueSource(strings = {"derby", "postgresql", "mariadb"})
    void readsAndDeletesPastTheBatchSize(String type) throws Exception {
        TopologyRepository repository = repository(type);
        // Makes 2101 endpoints with distinct node and router ids, all last updated at 1000.
        DbEndpoint[] endpoints = IntStream.range(0, 2101).mapToObj(i -> endpoint("n" + i, "r" + i, 1000))
                .toArray(DbEndpoint[]::new);
        assertThat(repository.createEndpoint(endpoints)).isEqualTo(2101);
        Set<String> routerIds = IntStream.range(0, 2101).mapToObj(i -> "r" + i).collect(Collectors.toSet());
        // The lookup passes all 2101 router ids in one set.
        List<DbEndpoint> found = repository.getTopology(routerIds);
        assertThat(found).hasSize(2101);
        assertThat(repository.deleteEndpoints(found)).isEqualTo(2101);
        assertThat(repository.getTopology()).isEmpty();
    }

    @AfterAll
    void dropDatabases() throws Exception {
        // List.reversed() gives a reverse-ordered view, so resources close last-opened first.
        for (AutoCloseable resource : resources.reversed()) {
            resource.close();
        }
    }

    /**
     * The first call for a type builds the database, its data source and schema. Every call,
     * including the first, then empties the topology table so that tests do not see each other's
     * rows.
     */
    private TopologyRepository repository(String type) throws Exception {
        if (!repositories.containsKey(type)) {
            TestDatabase db = TestDatabase.create(type);
            resources.add(db);
            JFrogDataSource dataSource = new DataSourceFactory().createDataSource(db.dbProperties());
            resources.add(dataSource);
            new FlywayFactory(dataSource, db.type(), true).get().migrate();
            // The database type is given as a method reference, so the repository asks for it when
            // needed.
            repositories.put(type, new TopologyRepository(new JdbcHelper(dataSource), db::type));
        }
        TopologyRepository repository = repositories.get(type);
        repository.deleteTopology();
        return repository;
    }

    /**
     * Builds an endpoint with fixed values for every field but node id, router id and last update;
     * created is always 1000 and service id jfrt@01abc.
     */
    private static DbEndpoint endpoint(String nodeId, String routerId, long lastUpdated) {
        return DbEndpoint.builder().serviceId("jfrt@01abc").nodeId(nodeId).routerId(routerId).created(1000)
                .ip("10.0.0.1").port(8081).secure(true).paths("[{\"path\":\"/artifactory\"}]").state("HEALTHY")
                .lastUpdated(lastUpdated).version("7.1.0").build();
    }
}
