/*
 * Sends requests with different Authorization headers to one shared server. Bad tokens and
 * non-Bearer schemes get 401 with an Authentication error naming the reason. A missing token gets
 * 403 on topology, while liveness stays open. An accepted token gets the service id and security
 * headers, and its user shows up in the request log. Only responses to authenticated requests
 * carry the service id header.
 */
package com.jalrenor.topology.server.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.config.ServiceIdProvider;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bearer tokens through the running server, and the response headers that authenticated
 * responses get.
 */
class TokenAuthenticationFilterTest {
    private static final String SUBJECT = "jfrt@01test/users/admin";
    private static final List<String> ADMIN = List.of("applied-permissions/admin");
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
    void rejectedTokensAnswer401WithoutTopologyHeaders() {
        Instant later = Instant.now().plusSeconds(600);
        // Maps each header to text its 401 body must contain. The cases are a non-JWT value, a
        // token signed with another key, one that expired 5 s ago, audiences of another service
        // and of another topology id, and Basic credentials.
        Map<String, String> reasons = Map.of(
                "Bearer not-a-jwt", "not a JSON Web Token",
                "Bearer " + TestServer.sign("another-key", Map.of("sub", SUBJECT, "aud", "*@*")), "Invalid token signature",
                "Bearer " + TestServer.token(SUBJECT, ADMIN, "*@*", Instant.now().minusSeconds(5)), "Token expired",
                "Bearer " + TestServer.token(SUBJECT, ADMIN, "jfrt@01other", later), "audience is not acceptable",
                "Bearer " + TestServer.token(SUBJECT, ADMIN, "jftpl@01other", later), "Token audience is not acceptable",
                "Basic YTpi", "Bearer authentication required");
        reasons.forEach((header, reason) -> {
            HttpResponse<String> response = server.get("v1/topology", null, "Authorization", header);
            assertThat(response.statusCode()).as(reason).isEqualTo(401);
            assertThat(response.body()).startsWith("{\"errors\":[{\"type\":\"Authentication\"").contains(reason);
            // A rejected request must not get the service id header that authenticated responses
            // carry.
            assertThat(response.headers().map()).doesNotContainKey("x-jfrog-service-id");
        });
    }

    @Test
    void withoutTokenTopologyIsForbiddenAndHealthOpen() {
        HttpResponse<String> response = server.get("v1/topology", null);
        // With no Authorization header the request is not rejected as unauthenticated; it reaches
        // the access check and gets 403.
        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(response.headers().map()).doesNotContainKey("x-jfrog-service-id");
        assertThat(server.get("v1/system/liveness", null).statusCode()).isEqualTo(200);
    }

    @Test
    void acceptedTokenNamesTheUserAndGetsTopologyHeaders() throws Exception {
        HttpResponse<String> response = server.get("v1/topology", TestServer.adminToken());
        assertThat(response.statusCode()).isEqualTo(200);
        // The header carries the running server's own formatted service id.
        assertThat(response.headers().firstValue("X-JFrog-Service-Id"))
                .contains(server.context.getBean(ServiceIdProvider.class).getServiceId().getFormattedName());
        assertThat(response.headers().firstValue("Server").orElseThrow()).startsWith("topology/");
        assertThat(response.headers().firstValue("X-Frame-Options")).contains("DENY");
        assertThat(response.headers().firstValue("Strict-Transport-Security")).contains("max-age=31536000; includeSubDomains");
        // a token for the sign-in service's audience is accepted too
        assertThat(server.get("v1/topology", TestServer.token(SUBJECT, ADMIN, "jfac@01test", Instant.now().plusSeconds(60)))
                .statusCode()).isEqualTo(200);

        Path requestLog = server.home.resolve("var/log/topology-request.log");
        // The request log is polled for up to 50 × 100 ms; the logged user admin is the last part
        // of SUBJECT.
        for (int i = 0; i < 50 && !Files.readString(requestLog).contains("\"user\":\"admin\""); i++) {
            Thread.sleep(100);
        }
        assertThat(Files.readString(requestLog)).contains("\"user\":\"admin\"");
    }
}
