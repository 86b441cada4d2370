/*
 * Starts the single-tenant server on Derby twice from the same home. The first start checks the
 * health endpoints, the readiness delay and the Tomcat setting passed through system.yaml. The
 * second start checks that the service id and the set of applied migrations are unchanged. Another
 * test removes the master key and checks that the start fails and the error is logged.
 */
package com.jalrenor.topology.server.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.config.ServiceIdProvider;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The single-tenant start on Derby through the application's own initializer and configuration.
 */
class StartupTest {

    @Test
    void startServesHealthAndKeepsServiceIdOnRestart() throws Exception {
        // The 10 s initial health-check delay makes the early readiness call answer 503 before the
        // first check; the Tomcat line is expected as server.tomcat.max-connections.
        Path home = TestServer.newHome("topology.healthCheck.initialDelaySecs: 10\n"
                + "topology.tomcat.config: \"max-connections=77\"\n");
        String serviceId;
        int migrations;
        try (TestServer server = TestServer.start(home)) {
            assertThat(server.get("v1/system/ping", null).body()).isEqualToIgnoringWhitespace("OK");
            assertThat(server.get("v1/system/liveness", null).body()).isEqualTo("{\"code\":\"OK\"}");
            // not ready until the first health check after the start
            assertThat(server.get("v1/system/readiness", null).statusCode()).isEqualTo(503);
            // Readiness turns 200 only after the first health check, up to 20 s later.
            HttpResponse<String> readiness = waitForReadiness(server);
            assertThat(readiness.body()).isEqualTo("{\"code\":\"OK\"}");
            assertThat(server.context.getEnvironment().getProperty("server.tomcat.max-connections")).isEqualTo("77");

            serviceId = server.context.getBean(ServiceIdProvider.class).getServiceId().getFormattedName();
            assertThat(serviceId).startsWith("jftpl@");
            // The migration count is kept to prove that the restart applies no new migrations.
            migrations = appliedMigrations(server).size();
            assertThat(appliedMigrations(server)).contains("1", "1.1");
        }
        // The service log is read after close, and it shows how the Tomcat setting was applied.
        assertThat(Files.readString(home.resolve("var/log/topology-service.log"))).contains("Adding tomcat configuration: server.tomcat.max-connections=77");

        try (TestServer again = TestServer.start(home)) {
            // The service id stored at the first start is read back, not generated again.
            assertThat(again.context.getBean(ServiceIdProvider.class).getServiceId().getFormattedName()).isEqualTo(serviceId);
            assertThat(appliedMigrations(again)).hasSize(migrations);
        }
    }

    @Test
    void startFailsWithoutMasterKey() throws Exception {
        Path home = TestServer.newHome("");
        // Without master.key the start throws, and the cause's message names the missing key.
        Files.delete(home.resolve("var/etc/security/master.key"));
        assertThatThrownBy(() -> TestServer.start(home))
                .hasStackTraceContaining("MasterKey was not found");
        assertThat(Files.readString(home.resolve("var/log/topology-service.log"))).contains("Error resolving the master key");
    }

    private static List<String> appliedMigrations(TestServer server) {
        JdbcTemplate jdbc = new JdbcTemplate(server.context.getBean(javax.sql.DataSource.class));
        // Only successful rows count; the quoted table and column names match the case used in the
        // Derby schema.
        return new ArrayList<>(jdbc.queryForList("SELECT \"version\" FROM \"tpl_schema_version\" WHERE \"success\" = true", String.class));
    }

    /**
     * Polls up to 100 times at 200 ms intervals and returns the last response even if it never
     * reached 200, so the caller's assertion reports the final answer.
     */
    static HttpResponse<String> waitForReadiness(TestServer server) throws InterruptedException {
        HttpResponse<String> response = server.get("v1/system/readiness", null);
        for (int i = 0; i < 100 && response.statusCode() != 200; i++) {
            Thread.sleep(200);
            response = server.get("v1/system/readiness", null);
        }
        return response;
    }
}
