/*
 * Starts a server with metrics enabled, logged every second and with jvm_threads excluded. It then
 * checks three things: the periodic metrics file and its events file, the full and application
 * metrics endpoints, and the per-endpoint scope rules. A version fetch through the Access client
 * loads a cache entry. The test then reads the cache load time back from the endpoint and checks
 * that it is reported in seconds. A second test starts with no settings and checks that the
 * endpoints answer with an empty body but still demand the scope.
 */
package com.jalrenor.topology.server.metrics;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.accessclient.AccessClientProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.jalrenor.access.common.ServiceId;
import org.junit.jupiter.api.Test;

/**
 * The metrics endpoints and the periodic metrics log through the running server.
 */
class MetricsResourceTest {

    @Test
    void metricsEndpointsAndPeriodicLog() throws Exception {
        // The one-second interval lets the periodic log catch up within waitFor's time limit, and
        // the exclusion line is checked later as missing from the output.
        try (TestServer server = TestServer.start("topology.metrics.enabled: true\ntopology.metrics.logPeriodically: true\n"
                + "topology.metrics.intervalSecs: 1\ntopology.metrics.exclusions: jvm_threads\n")) {
            // a topology read fills the service count and runs the repository's SQL
            assertThat(server.get("v1/topology", TestServer.adminToken()).statusCode()).isEqualTo(200);
            Path log = server.home.resolve("var/log/topology-metrics.log");
            // The metrics log is written on a timer, so the test polls the file rather than
            // reading it once.
            waitFor(log, "topology_service_nodes_count{tenant_id=\"single-tenant\"} 0");
            assertThat(Files.readAllLines(server.home.resolve("var/log/topology-metrics-events.log"))).isNotEmpty()
                    .allMatch(line -> line.startsWith("metrics collected: "));

            // The full metrics endpoint needs the system:metrics:r scope, and its body ends with
            // the # EOF line.
            String all = server.get("v1/metrics", token("system:metrics:r")).body();
            assertThat(all).contains("# TYPE topology_db_connections_max_pool_size gauge",
                    "topology_slow_queries_count{query=\"SELECT * FROM tpl_topology\"}",
                    "topology_cache_hit_count{cache_name=\"SERVICE_VERSION\"}",
                    "topology_runtime_heap_freememory ", "topology_service_nodes_count", "app_disk_")
                    // always excluded, and excluded by the setting
                    .doesNotContain("sys_memory", "sys_cpu", "jvm_threads").endsWith("# EOF\n");

            // a version fetch loads the SERVICE_VERSION cache (Access is down: an empty answer)
            server.context.getBean(AccessClientProvider.class).getAccessClient()
                    .getVersion(ServiceId.fromFormattedName("jfrt@01test"), "n1");
            waitFor(log, "topology_cache_load_count{cache_name=\"SERVICE_VERSION\"} 1");
            // The load time is the value after the closing "} " of the labels; for example, in
            // …{cache_name="SERVICE_VERSION"} 0.012 the substring is 0.012.
            String loadTime = server.get("v1/metrics", token("system:metrics:r")).body().lines()
                    .filter(line -> line.startsWith("topology_cache_load_total_time{")).findFirst().orElseThrow();
            // in seconds, not the cache library's nanoseconds
            assertThat(Double.parseDouble(loadTime.substring(loadTime.indexOf("} ") + 2))).isGreaterThan(0).isLessThan(10);

            String application = server.get("v1/metrics/application", token("system:application-metrics:r")).body();
            // The application view carries runtime metrics but not the disk metrics that the full
            // view has.
            assertThat(application).contains("topology_runtime_heap_freememory ").doesNotContain("app_disk");

            // Each endpoint accepts only its own scope, so swapping the two scopes gives 403 both
            // ways.
            assertThat(server.get("v1/metrics", token("system:application-metrics:r")).statusCode()).isEqualTo(403);
            assertThat(server.get("v1/metrics/application", token("system:metrics:r")).statusCode()).isEqualTo(403);
        }
    }

    @Test
    void disabledMetricsAnswerEmptyButStillNeedTheScope() throws Exception {
        // An empty configuration leaves metrics off, yet the endpoints still answer 200.
        try (TestServer server = TestServer.start("")) {
            var response = server.get("v1/metrics", token("system:metrics:r"));
            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(response.body()).isEmpty();
            assertThat(server.get("v1/metrics/application", token("system:application-metrics:r")).body()).isEmpty();
            assertThat(server.get("v1/metrics", null).statusCode()).isEqualTo(403);
        }
    }

    private static String token(String scope) {
        // Tokens are for a user of a test service, with the any-audience value *@*, and expire ten
        // minutes from now.
        return TestServer.token("jfrt@01test/users/u1", List.of(scope), "*@*", Instant.now().plusSeconds(600));
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about 10 s, until the file exists and contains
     * the text. The final assertion then fails with the file's content if it never appeared.
     */
    private static void waitFor(Path file, String text) throws Exception {
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.readString(file).contains(text)); i++) {
            Thread.sleep(100);
        }
        assertThat(Files.readString(file)).contains(text);
    }
}
