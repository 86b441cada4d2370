/*
 * Drives the support bundle endpoint over HTTP on a started test server. A PUT with a JSON config
 * returns a zip, whose entries are unpacked into a map from entry name to text and checked under a
 * directory built from the bundle, service and node ids. The same server then checks the failures.
 * A directory sitting on the archive path gives 500, a bad node id, malformed JSON or a bad
 * service id gives 400, and a missing or insufficient token gives 403. A second test starts the
 * server with the SaaS flag and expects 403. The put helper sends the service and node id headers
 * that these calls share.
 */
package com.jalrenor.topology.server.system.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.server.TestServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * The support bundle through the running server.
 */
class SupportBundleResourceTest {
    /**
     * The last segment, b1, reappears as the zip's file name, its top directory and the manifest's
     * bundle id.
     */
    private static final String BUNDLE = "bundle/b1";
    /**
     * Built once when the class loads and valid for 600 seconds from then, carrying the one
     * permission the endpoint accepts; the admin token used further down is refused with 403.
     */
    private static final String TOKEN = TestServer.token("jfrt@01test/users/admin", List.of("system:supportbundle:x"),
            "*@*", Instant.now().plusSeconds(600));

    @Test
    void bundleHoldsManifestSystemInfoTodaysLogsAndThreadDump() throws Exception {
        try (TestServer server = TestServer.start("")) {
            // Start and end date are both today, so the log written during this run falls inside
            // the range and topology-service.log is collected.
            String today = LocalDate.now().toString();
            // A thread dump count of 1 with interval 0 yields exactly one dump entry,
            // thread_dump_1.txt, without waiting.
            String config = "{\"name\":\"my bundle\",\"parameters\":{\"system\":true,\"logs\":{\"include\":true,\"start_date\":\""
                    + today + "\",\"end_date\":\"" + today + "\"},\"thread_dump\":{\"count\":1,\"interval\":0}}}";
            // Sent directly rather than through put because the zip body must be read as bytes,
            // while put returns the body as a String.
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.baseUrl
                                    + "v1/system/support/" + BUNDLE))
                    .PUT(HttpRequest.BodyPublishers.ofString(config)).header("Authorization", "Bearer " + TOKEN)
                    .header("Content-Type", "application/json").header("X-JFrog-Service-Id", "jfrt@01test")
                    .header("X-Jfrog-Node-Id", "n1").build(), HttpResponse.BodyHandlers.ofByteArray());

            assertThat(response.statusCode()).isEqualTo(200);
            // The file name is the last segment of BUNDLE plus ".zip".
            assertThat(response.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"b1.zip\"");
            Map<String, String> entries = new HashMap<>();
            try (var zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
                // readAllBytes on a ZipInputStream reads only up to the end of the current entry,
                // so each entry's text is taken before moving to the next.
                for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // b1 comes from the bundle id, jfrt is the part of the service id before '@', then the
            // full service id header and the node id header follow.
            String dir = "b1/jfrt/jfrt@01test/n1/topology/";
            assertThat(entries).containsKeys(dir + "system_info.txt", dir + "thread_dump_1.txt", dir + "topology-service.log");
            var manifest = new ObjectMapper().readTree(entries.get(dir + "node_manifest.json"));
            // The manifest reports the server's own service type, jftpl, not the caller's jfrt.
            assertThat(manifest.get("service_type").asText()).isEqualTo("jftpl");
            assertThat(manifest.get("node_id").asText()).isEqualTo("n1");
            assertThat(manifest.at("/bundle_info/status").asText()).isEqualTo("SUCCESS");
            assertThat(manifest.at("/bundle_info/id").asText()).isEqualTo("b1");
            // After a successful bundle the work directory holds nothing, neither staging files
            // nor the zip.
            try (var left = Files.list(server.home.resolve("var/work/topology"))) {
                assertThat(left).isEmpty();
            }

            // an archive that cannot be written is an error, not a bundle
            Files.createDirectories(server.home.resolve("var/work/topology/b1.zip"));
            // With a directory at b1.zip the archive cannot be written, and the response names the
            // bundle in its error text.
            var failed = put(server, TOKEN, "{\"parameters\":{\"thread_dump\":{\"count\":0}}}", "jfrt@01test", "n1");
            assertThat(failed.statusCode()).isEqualTo(500);
            assertThat(failed.body()).contains("Error creating Support Bundle 'b1'");

            // A node id containing a path step is rejected and quoted in the message.
            assertThat(put(server, TOKEN, "{}", "jfrt@01test", "../x").body()).contains("Invalid parameter nodeId: ../x");
            assertThat(put(server, TOKEN, "{bad", "jfrt@01test", "n1").statusCode()).isEqualTo(400);
            assertThat(put(server, TOKEN, "{}", "not a service id", "n1").statusCode()).isEqualTo(400);
            // No token at all gives 403, the same status as a token without the permission.
            assertThat(put(server, null, "{}", "jfrt@01test", "n1").statusCode()).isEqualTo(403);
            assertThat(put(server, TestServer.adminToken(), "{}", "jfrt@01test", "n1").statusCode()).isEqualTo(403);
        }
    }

    @Test
    void refusedOnSaas() throws Exception {
        // The argument is YAML text handed to the test server as configuration.
        try (TestServer server = TestServer.start("topology.saas: true\n")) {
            var response = put(server, TOKEN, "{}", "jfrt@01test", "n1");
            assertThat(response.statusCode()).isEqualTo(403);
            assertThat(response.body()).contains("not available in SaaS");
        }
    }

    /**
     * Adds the two id headers as name and value pairs after the body and returns the response as
     * text.
     */
    private static HttpResponse<String> put(TestServer server, String token, String body, String serviceId, String nodeId) {
        return server.send("PUT", "v1/system/support/" + BUNDLE, token, body, "X-JFrog-Service-Id", serviceId,
                "X-Jfrog-Node-Id", nodeId);
    }
}
