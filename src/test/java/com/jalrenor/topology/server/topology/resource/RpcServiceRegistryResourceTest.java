/*
 * Sends heartbeats over the RPC stream through the test server and reads GET v1/topology back into
 * a map keyed by service_id. The first heartbeat carries two services on router r1. The second,
 * also from r1, changes one service's state and drops its port 8082. A third, from router r2, adds
 * another service. The checks show that replacement is scoped to the sending router and that an
 * updated row keeps its created time. Calls without a token or with an invalid one return the
 * status names PERMISSION_DENIED and UNAUTHENTICATED.
 */
package com.jalrenor.topology.server.topology.resource;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.Endpoint;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.HeartbeatInfo;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.Path;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.ServiceInfo;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.ServiceState;
import com.jalrenor.topology.server.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The heartbeat stream through a plain-text channel to the started server, read back with GET v1/topology.
 */
class RpcServiceRegistryResourceTest {

    @Test
    void heartbeatsAreStoredReplacedPerRouterAndShown() throws Exception {
        try (TestServer server = TestServer.start("")) {
            String token = TestServer.serviceAdminToken();
            // The same builder goes into both r1 heartbeats, so port 8081 with its two paths
            // matches the stored row the second time.
            Endpoint.Builder structured = Endpoint.newBuilder().setPort(8081)
                    .addPaths(Path.newBuilder().setPath("/artifactory")).addPaths(Path.newBuilder().setPath("/api"));
            ServiceInfo.Builder metadata = service("jfmd@01md", "r1", ServiceState.HEALTHY)
                    .addEndpoints(Endpoint.newBuilder().setPort(8086).addLegacyPaths("/metadata"));
            HeartbeatInfo first = HeartbeatInfo.newBuilder()
                    .addServices(service("jfrt@01rt", "r1", ServiceState.HEALTHY).addEndpoints(structured)
                            .addEndpoints(Endpoint.newBuilder().setPort(8082).setSecure(true).addPaths(Path.newBuilder().setPath("/grpc"))))
                    .addServices(metadata).build();
            assertThat(send(server, token, first)).isEqualTo("Receiving heartbeats completed");

            Map<String, JsonNode> topology = topology(server, token);
            JsonNode artifactory = topology.get("jfrt@01rt");
            assertThat(artifactory.findValuesAsText("port")).containsExactlyInAnyOrder("8081", "8082");
            // Path messages come back flattened to a plain array of strings per endpoint.
            assertThat(artifactory.toString()).contains("\"paths\":[\"/artifactory\",\"/api\"]", "\"paths\":[\"/grpc\"]");
            assertThat(topology.get("jfmd@01md").get("endpoints").toString()).contains("\"paths\":[\"/metadata\"]");

            // the router's next heartbeat: a state change stays in the row, the left out endpoint goes
            HeartbeatInfo second = HeartbeatInfo.newBuilder()
                    .addServices(service("jfrt@01rt", "r1", ServiceState.SHUTTING_DOWN).addEndpoints(structured))
                    .addServices(metadata).build();
            assertThat(send(server, token, second)).isEqualTo("Receiving heartbeats completed");
            // another router's heartbeat leaves the first router's rows alone
            assertThat(send(server, token, HeartbeatInfo.newBuilder().addServices(service("jfxr@01xr", "r2", ServiceState.HEALTHY)
                    .addEndpoints(Endpoint.newBuilder().setPort(8000).addPaths(Path.newBuilder().setPath("/xray")))).build()))
                    .isEqualTo("Receiving heartbeats completed");

            Map<String, JsonNode> after = topology(server, token);
            assertThat(after).containsOnlyKeys("jfrt@01rt", "jfmd@01md", "jfxr@01xr");
            assertThat(after.get("jfrt@01rt").get("state").asText()).isEqualTo("SHUTTING_DOWN");
            // An equal created value shows that the row was updated in place rather than replaced.
            assertThat(after.get("jfrt@01rt").get("created")).isEqualTo(artifactory.get("created"));
            // Port 8082, left out of the second heartbeat, is gone, and only 8081 remains.
            assertThat(after.get("jfrt@01rt").findValuesAsText("port")).containsExactly("8081");

            assertThat(send(server, null, first)).isEqualTo("PERMISSION_DENIED");
            assertThat(send(server, "not-a-token", first)).isEqualTo("UNAUTHENTICATED");
        }
    }

    /**
     * The node id is derived from the service id, so each service has a single node; ip, version
     * and revision are fixed.
     */
    private static ServiceInfo.Builder service(String serviceId, String routerId, ServiceState state) {
        return ServiceInfo.newBuilder().setServiceId(serviceId).setNodeId("node-" + serviceId).setRouterId(routerId)
                .setState(state).setIp("10.0.0.1").setVersion("1.0").setRevision("100");
    }

    /**
     * The one response message of the stream, or the status code it failed with.
     */
    private static String send(TestServer server, String token, HeartbeatInfo heartbeat) throws Exception {
        // A null token sends metadata with no authorization entry at all.
        return server.heartbeat(heartbeat, token == null ? TestServer.metadata() : TestServer.metadata("authorization", "Bearer " + token));
    }

    /**
     * Maps each entry of the response's services array by its service_id, with a later entry
     * overwriting an earlier one that has the same id.
     */
    private static Map<String, JsonNode> topology(TestServer server, String token) throws Exception {
        Map<String, JsonNode> services = new HashMap<>();
        new ObjectMapper().readTree(server.get("v1/topology", token).body()).get("services")
                .forEach(service -> services.put(service.get("service_id").asText(), service));
        return services;
    }
}
