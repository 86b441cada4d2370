/*
 * Tests the storage rules for heartbeats on the started server's database. A local HTTP server
 * answers version lookups, and the test server is configured with its URL and a one-second cleanup
 * schedule. Each test calls refreshServiceNode and reads the rows back through the repository. All
 * tests share one server and one database, so each uses its own router id (r-key, r-dup, r-tx,
 * r-ver, r-stale) and reads only that router's rows. Covered are key matching, duplicate
 * endpoints, rollback, version fetching and the scheduled removal of stale rows.
 */
package com.jalrenor.topology.server.topology.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.TopologyStorageException;
import com.jalrenor.topology.server.topology.model.Capability;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.RefreshResult;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.common.ServiceId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The storage rules of heartbeats on the started server's Derby database, with a small HTTP
 * server standing in for Access's version registry.
 */
class TopologyStorageServiceTest {
    private static HttpServer access;
    private static TestServer server;
    private static TopologyStorageService storage;
    private static TopologyRepository repository;

    @BeforeAll
    static void start() throws Exception {
        access = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A path ending in /versions/n-known gets 200 and JSON with version 7.1 and revision 710;
        // every other node id gets 500 with the body "failed".
        access.createContext("/access/api/v1/registry/versions/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().endsWith("/versions/n-known");
            byte[] body = (known ? "{\"versions\":[{\"service_id\":\"jfrt@01ver\",\"version\":\"7.1\",\"revision\":\"710\"}]}"
                    : "failed").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        access.start();
        // A cleanup delay and interval of 1 second let the cleanup test see its result within its
        // polling loop.
        server = TestServer.start("shared.access.url: http://127.0.0.1:" + access.getAddress().getPort() + "/access\n"
                + "topology.cleanup.initialDelaySecs: 1\ntopology.cleanup.intervalSecs: 1\n");
        storage = server.context.getBean(TopologyStorageService.class);
        repository = server.context.getBean(TopologyRepository.class);
    }

    @AfterAll
    static void stop() {
        server.close();
        access.stop(0);
    }

    @Test
    void matchingEndpointKeyUpdatesTheRowInPlaceOtherKeysAreCreatedAndDeleted() throws Exception {
        // The first heartbeat stores two rows for r-key, ports 8081 and 8082, both on 10.0.0.1.
        storage.refreshServiceNode(node("jfrt@01key", "n1", "r-key", "10.0.0.1", "HEALTHY", 8081, 8082));
        Map<Integer, DbEndpoint> before = rowsByPort("r-key");

        Capability capability = Capability.builder().path("/api").role("reader").build();
        RefreshResult result = storage.refreshServiceNode(node("jfrt@01key", "n1", "r-key", "10.0.0.1", "SHUTTING_DOWN", 8081).toBuilder()
                        .capabilities(List.of(capability)).build(),
                node("jfrt@01key", "n1", "r-key", "10.0.0.2", "HEALTHY", 8083));

        Map<Integer, DbEndpoint> after = rowsByPort("r-key");
        // 8081 updated and 8083 created; only 8082 deleted
        assertThat(result).isEqualTo(new RefreshResult(2, 1));
        assertThat(after).containsOnlyKeys(8081, 8083);
        // state and capabilities are no part of the key: same row, same created time
        assertThat(after.get(8081).id()).isEqualTo(before.get(8081).id());
        assertThat(after.get(8081).created()).isEqualTo(before.get(8081).created());
        assertThat(after.get(8081).state()).isEqualTo("SHUTTING_DOWN");
        assertThat(after.get(8081).capabilities()).contains("\"role\":\"reader\"");
        assertThat(after.get(8083).ip()).isEqualTo("10.0.0.2");
        // The capability stored as JSON text comes back as an equal Capability on the model read
        // through getTopology.
        assertThat(storage.getTopology()).filteredOn(n -> n.getRouterId().equals("r-key"))
                .flatMap(ServiceNode::getCapabilities).contains(capability);
    }

    @Test
    void endpointNamedTwiceUpdatesItsStoredRowAndCreatesASecond() throws Exception {
        storage.refreshServiceNode(node("jfrt@01dup", "n1", "r-dup", "10.0.0.1", "HEALTHY", 8081));

        // Port 8081 is named twice. The first use matches the stored row and updates it, the
        // second finds no unmatched row and is inserted. The result is 2 written and 0 deleted,
        // leaving two rows.
        assertThat(storage.refreshServiceNode(node("jfrt@01dup", "n1", "r-dup", "10.0.0.1", "HEALTHY", 8081, 8081)))
                .isEqualTo(new RefreshResult(2, 0));
        assertThat(repository.getTopology(Set.of("r-dup"))).hasSize(2);
    }

    @Test
    void failingHeartbeatRollsBackEveryRowOfIt() throws Exception {
        // The stored row is 8081 with state HEALTHY, the one the failing update targets.
        storage.refreshServiceNode(node("jfrt@01tx", "n1", "r-tx", "10.0.0.1", "HEALTHY", 8081));

        // the new endpoint is inserted first, then the update fails on a state too long for its column
        assertThatThrownBy(() -> storage.refreshServiceNode(
                node("jfrt@01tx", "n1", "r-tx", "10.0.0.1", "S".repeat(100), 8081),
                node("jfrt@01tx", "n2", "r-tx", "10.0.0.2", "HEALTHY", 8090)))
                .isInstanceOf(TopologyStorageException.class)
                .hasMessageContaining("update endpoint of routerId: 'r-tx' failed");

        // After the rollback only the original row remains: n2's 8090 row, inserted in the same
        // call, is gone, and the state is unchanged.
        Map<Integer, DbEndpoint> rows = rowsByPort("r-tx");
        assertThat(rows).containsOnlyKeys(8081);
        assertThat(rows.get(8081).state()).isEqualTo("HEALTHY");
    }

    @Test
    void missingVersionIsFetchedFromAccessAndStaysBlankWhenTheFetchFails() throws Exception {
        // Both nodes lack a version, so each is fetched by node id: n-known gets the 200 reply and
        // n-failing the 500.
        storage.refreshServiceNode(node("jfrt@01ver", "n-known", "r-ver", "10.0.0.1", "HEALTHY", 8081).toBuilder().version(null).build(),
                node("jfrt@01ver", "n-failing", "r-ver", "10.0.0.2", "HEALTHY", 8081).toBuilder().version(null).build());

        Map<String, DbEndpoint> rows = repository.getTopology(Set.of("r-ver")).stream()
                .collect(Collectors.toMap(DbEndpoint::nodeId, Function.identity()));
        assertThat(rows.get("n-known").version()).isEqualTo("7.1");
        assertThat(rows.get("n-known").revision()).isEqualTo("710");
        // When the fetch fails, the version stays null and the revision keeps the heartbeat's "1";
        // n-known instead took revision 710 from the reply.
        assertThat(rows.get("n-failing").version()).isNull();
        assertThat(rows.get("n-failing").revision()).isEqualTo("1");
    }

    @Test
    void scheduledCleanupDeletesRowsOlderThanTheThreshold() throws Exception {
        // Two nodes on one router, so the cleanup can be seen removing one row and keeping the
        // other.
        storage.refreshServiceNode(node("jfrt@01old", "n1", "r-stale", "10.0.0.1", "HEALTHY", 8081),
                node("jfrt@01old", "n2", "r-stale", "10.0.0.2", "HEALTHY", 8081));
        // older than the default threshold of 10 minutes
        new JdbcTemplate(server.context.getBean(javax.sql.DataSource.class)).update(
                "UPDATE tpl_topology SET last_updated = ? WHERE router_id = ? AND node_id = ?",
                System.currentTimeMillis() - 700_000, "r-stale", "n1");

        List<DbEndpoint> rows = repository.getTopology(Set.of("r-stale"));
        // Polls up to 100 times at 100 ms, about 10 seconds, stopping as soon as a single row is
        // left.
        for (int i = 0; i < 100 && rows.size() > 1; i++) {
            Thread.sleep(100);
            rows = repository.getTopology(Set.of("r-stale"));
        }
        assertThat(rows).extracting(DbEndpoint::nodeId).containsExactly("n2");
    }

    /**
     * Builds a node with one endpoint per port, each with the path "/p" plus the port; version
     * "1.0", revision "1", and created and lastUpdated both 1.
     */
    private static ServiceNode node(String serviceId, String nodeId, String routerId, String ip, String state, int... ports) {
        return ServiceNode.builder().serviceId(ServiceId.fromFormattedName(serviceId)).nodeId(nodeId).routerId(routerId)
                .ip(ip).state(state).version("1.0").revision("1").created(1).lastUpdated(1)
                .endpoints(Arrays.stream(ports).mapToObj(port -> Endpoint.builder().port(port)
                        .paths(List.of(new EndpointPath("/p" + port))).build()).toList())
                .build();
    }

    /**
     * Collectors.toMap throws on a repeated port, so this helper fits only routers whose ports are
     * distinct; the r-dup test counts rows instead.
     */
    private static Map<Integer, DbEndpoint> rowsByPort(String routerId) throws Exception {
        return repository.getTopology(Set.of(routerId)).stream().collect(Collectors.toMap(DbEndpoint::port, Function.identity()));
    }
}
