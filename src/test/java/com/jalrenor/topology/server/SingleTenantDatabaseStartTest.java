/*
 * Checks, for each server database type, that a single-tenant server started on a new database
 * stores nodes in that database, lists and deletes them over REST, and keeps both its service id
 * and the remaining nodes when it restarts on the same home. The database and the home outlive the
 * first server, so the second start reads what the first one wrote.
 */
package com.jalrenor.topology.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.config.ServiceIdProvider;
import com.jalrenor.topology.server.topology.model.Endpoint;
import com.jalrenor.topology.server.topology.model.EndpointPath;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.topology.service.TopologyService;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.jalrenor.access.common.ServiceId;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The single-tenant start on a server database chosen in system.yaml ("mysql": the MariaDB server
 * through the MySQL driver).
 */
class SingleTenantDatabaseStartTest {

    /**
     * Each value needs a database server on the local machine; Derby is not in the list.
     */
    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mariadb", "mysql"})
    void storesHeartbeatsAndKeepsServiceIdOnRestart(String type) throws Exception {
        String token = TestServer.serviceAdminToken();
        // The database is dropped only after both servers have stopped, because this try block
        // encloses both of them.
        try (TestDatabase db = TestDatabase.create(type)) {
            // The home is made once and reused, so the restart sees the same master key and
            // system.yaml.
            Path home = TestServer.newHome(db.systemYaml());
            String serviceId;
            try (TestServer server = TestServer.start(home);
                 Connection connection = server.context.getBean(DataSource.class).getConnection()) {
                // A catalog equal to the new database's name shows that the data source follows
                // the URL in system.yaml.
                assertThat(connection.getCatalog()).isEqualTo(db.name());
                // The nodes are recorded directly through the service bean, not over gRPC: two
                // nodes of one service id and one node of another.
                server.context.getBean(TopologyService.class).recordServiceNodes(node("jfrt@01abc", "n1"),
                        node("jfrt@01abc", "n2"), node("jfxr@01xyz", "x1"));
                assertThat(server.get("v1/topology", token).body())
                        .contains("\"node_id\":\"n1\"", "\"node_id\":\"n2\"", "\"node_id\":\"x1\"");
                // The path is the service id, then the node id; 204 means the deletion succeeded
                // with no body.
                assertThat(server.send("DELETE", "v1/topology/jfrt@01abc/n2", token, null).statusCode()).isEqualTo(204);
                // Read before the server closes, so it can be compared after the restart.
                serviceId = server.context.getBean(ServiceIdProvider.class).getServiceId().getFormattedName();
            }
            try (TestServer again = TestServer.start(home)) {
                // An equal formatted name shows that the service id was stored, not made anew.
                assertThat(again.context.getBean(ServiceIdProvider.class).getServiceId().getFormattedName()).isEqualTo(serviceId);
                // The absence of n2 after a restart shows that the deletion reached the database.
                assertThat(again.get("v1/topology", token).body()).contains("\"node_id\":\"n1\"", "\"node_id\":\"x1\"")
                        .doesNotContain("\"node_id\":\"n2\"");
            }
        }
    }

    /**
     * Only the service id and the node id vary; the router id is built from the node id, so "n1"
     * gives "router-n1".
     */
    private static ServiceNode node(String serviceId, String nodeId) {
        return ServiceNode.builder().serviceId(ServiceId.fromFormattedName(serviceId)).nodeId(nodeId)
                .routerId("router-" + nodeId).state("HEALTHY").created(1).version("7.1.0").revision("71000").ip("10.0.0.1")
                .endpoints(List.of(new Endpoint(8081, false, List.of(new EndpointPath("/api"))))).build();
    }
}
