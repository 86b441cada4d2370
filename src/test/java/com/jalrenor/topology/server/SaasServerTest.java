/*
 * Starts one SaaS server with exposed application headers for both tests, then checks over HTTP
 * who may read the topology, which responses carry X-JFrog-Service-Id, and how v1/metrics treats a
 * bypass token.
 */
package com.jalrenor.topology.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A SaaS server with exposeApplicationHeaders set: the topology role rule, the response headers
 * and the server-bypass endpoints.
 */
class SaasServerTest {
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The settings are YAML lines, one per setting.
        server = TestServer.start("topology.saas: true\ntopology.exposeApplicationHeaders: true\n");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void topologyNeedsServiceAdminOrMissionControl() {
        // A Mission Control service token whose subject has service type jfmc, valid for sixty
        // seconds.
        String missionControl = TestServer.token("jfmc@01test/nodes/mc1", List.of(), "*@*", Instant.now().plusSeconds(60));
        assertThat(server.get("v1/topology", missionControl).statusCode()).isEqualTo(200);
        // The admin token is neither a service admin nor a Mission Control token here, so the
        // topology is refused with 403.
        assertThat(server.get("v1/topology", TestServer.adminToken()).statusCode()).isEqualTo(403);
    }

    @Test
    void exposedHeadersGoOnEveryResponseExceptServerBypassOnes() {
        // A token that is not a JWT fails authentication with 401, yet the exposed header is still
        // set.
        HttpResponse<String> unauthorized = server.get("v1/topology", "not-a-jwt");
        assertThat(unauthorized.statusCode()).isEqualTo(401);
        assertThat(unauthorized.headers().firstValue("X-JFrog-Service-Id")).isPresent();
        assertThat(server.get("v1/system/ping", null).headers().firstValue("X-JFrog-Service-Id")).isPresent();

        // bypass tokens go through the bypass client, which a single-tenant server lacks
        HttpResponse<String> metrics = server.get("v1/metrics", TestServer.serviceAdminToken());
        // On SaaS, v1/metrics authenticates bypass tokens, and without a bypass client it answers
        // 401 with no exposed header.
        assertThat(metrics.statusCode()).isEqualTo(401);
        assertThat(metrics.body()).contains("Server Bypass client not available");
        assertThat(metrics.headers().firstValue("X-JFrog-Service-Id")).isEmpty();
    }
}
