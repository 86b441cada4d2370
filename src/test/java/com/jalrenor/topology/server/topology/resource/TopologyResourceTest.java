/*
 * Tests GET and DELETE of the topology through one server shared by all tests. Rows are inserted
 * directly through the repository, each test under its own node id. GET shows the node to an admin
 * without endpoints or version, endpoints to a service admin, and version and revision with
 * enriched=true. DELETE answers 400 for a malformed service id, 404 for an unknown node, 204 with
 * no-store and no-cache on success, and 403 with an Authorization error for a plain admin.
 */
package com.jalrenor.topology.server.topology.resource;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.topology.db.DbEndpoint;
import com.jalrenor.topology.server.topology.db.TopologyRepository;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GET and DELETE of the topology through the running server with real tokens, on rows put in
 * through the repository.
 */
class TopologyResourceTest {
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void getShowsEndpointsToServiceAdminsOnlyAndVersionWhenEnriched() throws Exception {
        store("get-node");
        String admin = server.get("v1/topology", TestServer.adminToken()).body();
        // doesNotContain with two values requires that neither appears anywhere in the body.
        assertThat(admin).contains("\"node_id\":\"get-node\"").doesNotContain("endpoints", "version");

        // The stored paths object is rendered as an array of path strings, while the version stays
        // hidden without enriched.
        assertThat(server.get("v1/topology", TestServer.serviceAdminToken()).body())
                .contains("\"endpoints\":[{\"port\":8081", "\"paths\":[\"/artifactory\"]").doesNotContain("version");
        // enriched=true shows version and revision even with the plain admin token.
        assertThat(server.get("v1/topology?enriched=true", TestServer.adminToken()).body())
                .contains("\"version\":\"7.1.0\"", "\"revision\":\"701\"");
    }

    @Test
    void deleteRemovesNodeAndRejectsBadIdsAndUnknownNodes() throws Exception {
        store("del-node");
        String token = TestServer.serviceAdminToken();
        // A malformed service id in the path gives 400, while a well-formed id with an unknown
        // node gives 404.
        assertThat(server.send("DELETE", "v1/topology/not-a-service-id/del-node", token, null).statusCode()).isEqualTo(400);
        assertThat(server.send("DELETE", "v1/topology/jfrt@01test/other-node", token, null).statusCode()).isEqualTo(404);

        HttpResponse<String> deleted = server.send("DELETE", "v1/topology/jfrt@01test/del-node", token, null);
        assertThat(deleted.statusCode()).isEqualTo(204);
        assertThat(deleted.headers().firstValue("Cache-Control").orElseThrow()).contains("no-store", "no-cache");
        assertThat(server.get("v1/topology", token).body()).doesNotContain("del-node");
    }

    @Test
    void deleteNeedsServiceAdmin() throws Exception {
        store("kept-node");
        HttpResponse<String> response = server.send("DELETE", "v1/topology/jfrt@01test/kept-node", TestServer.adminToken(), null);
        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(response.body()).contains("\"type\":\"Authorization\"");
        // The refused delete left the row in place.
        assertThat(server.get("v1/topology", TestServer.adminToken()).body()).contains("kept-node");
    }

    /**
     * Inserts one row with fixed service and router ids and the current time as created and last
     * updated, so only the node id differs between tests.
     */
    private static void store(String nodeId) throws Exception {
        long now = System.currentTimeMillis();
        server.context.getBean(TopologyRepository.class).createEndpoint(DbEndpoint.builder()
                .serviceId("jfrt@01test").nodeId(nodeId).routerId("jfrou@01test").created(now).ip("10.0.0.1")
                .port(8081).paths("{\"v\":1,\"paths\":[{\"path\":\"/artifactory\"}]}").state("HEALTHY")
                .lastUpdated(now).version("7.1.0").revision("701").build());
    }
}
