/*
 * Starts one server for the class beside a local JDK HttpServer at shared.access.url, with
 * request-log filtering enabled. The tests then drive HTTP requests and gRPC heartbeats and read
 * back the request, request-out and service JSON logs under var/log. Each test uses its own trace
 * id and node id, so it can pick out its own lines from files shared by all tests. The out-log
 * test stops the HttpServer, so any test that runs after it sees Access down.
 */
package com.jalrenor.topology.server.logback;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.HeartbeatInfo;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry.ServiceInfo;
import com.jalrenor.topology.server.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The three JSON log files of a started server, with a stand-in Access that answers 500 for node
 * "bad" and records the trace headers it gets.
 */
class LogFilesTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A copy-on-write list, because handler threads add to it while test threads read it.
     */
    private static final List<String> accessTraceparents = new CopyOnWriteArrayList<>();
    private static HttpServer access;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a port; a backlog of 0 uses the system default.
        access = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        access.createContext("/", exchange -> {
            // String.valueOf records the text "null" when the header is absent.
            accessTraceparents.add(String.valueOf(exchange.getRequestHeaders().getFirst("traceparent")));
            byte[] body = "{\"versions\":[]}".getBytes();
            // A path ending in "/bad" gets 500 and every other path gets 200, both with the same
            // body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/bad") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        access.start();
        // The filter settings target GETs of /api/v1/system/ping answered 200 well under 60000 ms;
        // other requests to the same path stay in the log.
        server = TestServer.start("shared.access.url: http://127.0.0.1:" + access.getAddress().getPort() + "/access\n"
                + "topology.requestLog.filter.enabled: true\ntopology.requestLog.http.paths: /api/v1/system/ping\n"
                + "topology.requestLog.http.statusCodes: 200\ntopology.requestLog.http.durationThresholdMillis: 60000\n");
    }

    @AfterAll
    static void stop() {
        server.close();
        access.stop(0);
    }

    @Test
    void requestLogHasALinePerHttpRequestAndGrpcCallButFilteredOnes() throws Exception {
        String traceId = "4bf92f3577b34da6a3ce929d0e0e4736";
        // An unauthenticated GET of ping, which the filter drops; the POST that follows gets 405
        // and is kept.
        server.get("v1/system/ping", null);
        server.send("POST", "v1/system/ping", null, null);
        // The X-Forwarded-For address should appear as the client, and the traceparent carries
        // this test's trace id.
        server.get("v1/topology", TestServer.adminToken(), "X-Forwarded-For", "203.0.113.7", "traceparent", traceparent(traceId));
        // The heartbeat shares the trace id, so its gRPC line can be told apart from heartbeats
        // sent by other tests.
        heartbeat("n0", traceId);

        JsonNode get = line("topology-request.log", l -> l.at("/request/path").asText().endsWith("/v1/topology"));
        assertThat(get.at("/request/client").asText()).isEqualTo("203.0.113.7");
        assertThat(get.at("/request/method").asText()).isEqualTo("GET");
        // For the user token, "admin" is logged, while the gRPC line below logs the whole node
        // subject.
        assertThat(get.at("/request/user").asText()).isEqualTo("admin");
        assertThat(get.at("/request/trace-id").asText()).isEqualTo(traceId);
        assertThat(get.at("/response/status").asText()).isEqualTo("200");
        assertThat(get.at("/response/duration").isNumber()).isTrue();
        JsonNode grpc = line("topology-request.log", l -> l.at("/request/path").asText().endsWith("/SendHeartbeat")
                && l.at("/request/trace-id").asText().equals(traceId));
        assertThat(grpc.at("/request/user").asText()).isEqualTo("jfrt@01test/nodes/node1");
        // gRPC status 0 is OK.
        assertThat(grpc.at("/response/status").asText()).isEqualTo("0");
        // the fast ping of status 200 is filtered out, the failing one is not
        assertThat(line("topology-request.log", l -> l.at("/response/status").asText().equals("405"))
                .at("/request/path").asText()).endsWith("/v1/system/ping");
        // Checked against the raw text, because line() only finds lines that exist; the fragment
        // expects the method to come right before the path.
        assertThat(Files.readString(server.home.resolve("var/log/topology-request.log"))).doesNotContain("\"GET\",\"path\":\"/topology/api/v1/system/ping\"");
    }

    @Test
    void requestOutLogHasALinePerAccessCallAlsoWhenAccessIsDown() throws Exception {
        String traceId = "5bf92f3577b34da6a3ce929d0e0e4736";
        heartbeat("n1", traceId);
        // The server asks Access for versions/<nodeId> under /access/api/v1/registry.
        JsonNode up = line("topology-request-out.log", l -> l.at("/request/url").asText().endsWith("/access/api/v1/registry/versions/n1"));
        assertThat(up.at("/request/method").asText()).isEqualTo("GET");
        assertThat(up.at("/request/trace-id").asText()).isEqualTo(traceId);
        assertThat(up.at("/response/status").asText()).isEqualTo("200");
        assertThat(up.at("/response/duration").isNumber()).isTrue();
        // The traceparent forwarded to Access must carry this test's trace id after version 00.
        assertThat(accessTraceparents).anyMatch(header -> header.startsWith("00-" + traceId + "-"));

        // With Access stopped, the next call gets no response, and the out log records status -1.
        access.stop(0);
        // No trace id here, so the metadata carries only authorization.
        heartbeat("n2", null);
        assertThat(line("topology-request-out.log", l -> l.at("/request/url").asText().endsWith("/versions/n2"))
                .at("/response/status").asText()).isEqualTo("-1");
    }

    @Test
    void serviceLogIsJsonLinesCarryingTheTraceIdOfTheRequestHandled() throws Exception {
        String traceId = "6bf92f3577b34da6a3ce929d0e0e4736";
        // Access answers 500 (or is down), which the version fetch logs as a warning
        heartbeat("bad", traceId);
        // line() throws AssertionError unless a ServiceVersionFetcher line with this trace id
        // appears within 10 seconds.
        line("topology-service.log", l -> l.path("trace_id").asText().equals(traceId)
                && l.path("class").asText().equals("com.jalrenor.topology.server.accessclient.ServiceVersionFetcher"));
        // Every line in the file must have these keys, including lines written for other tests.
        for (String text : Files.readAllLines(server.home.resolve("var/log/topology-service.log"))) {
            assertThat(MAPPER.readTree(text).properties()).extracting(e -> e.getKey())
                    .contains("loglevel", "class", "line", "thread", "message");
        }
    }

    private static String traceparent(String traceId) {
        // A traceparent of version 00, the given trace id, a fixed parent id and flags 01.
        return "00-" + traceId + "-00f067aa0ba902b7-01";
    }

    /**
     * The first line of the log file that matches, waiting for it up to 10 seconds.
     */
    private static JsonNode line(String file, Predicate<JsonNode> match) throws Exception {
        // 50 tries 200 ms apart make the 10 seconds; the whole file is read again each time, since
        // lines may be written after the call returns.
        for (int i = 0; i < 50; i++) {
            // If the file does not exist, Files.readAllLines throws NoSuchFileException at once
            // instead of waiting.
            for (String text : Files.readAllLines(server.home.resolve("var/log").resolve(file))) {
                JsonNode line = MAPPER.readTree(text);
                if (match.test(line)) {
                    return line;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No matching line in " + file);
    }

    private static void heartbeat(String nodeId, String traceId) throws Exception {
        String authorization = "Bearer " + TestServer.serviceAdminToken();
        // One service of jfrt@01test with router r1; the heartbeat's answer is not checked here.
        server.heartbeat(HeartbeatInfo.newBuilder().addServices(ServiceInfo.newBuilder()
                        .setServiceId("jfrt@01test").setNodeId(nodeId).setRouterId("r1").setIp("10.0.0.1")).build(),
                traceId == null ? TestServer.metadata("authorization", authorization)
                        : TestServer.metadata("authorization", authorization, "traceparent", traceparent(traceId)));
    }
}
