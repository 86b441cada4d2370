/*
 * Stand-in for the tenant registry server of the multi-tenant infrastructure: serves the tenants
 * of a YAML file that a user edits, for TenantRegistryService to read.
 */
package com.jalrenor.commons.multitenantinfra.registry.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Usage: TenantRegistryServer TENANTS_FILE [PORT], PORT 8049 by default, bound to 127.0.0.1.
 * The file is read again for every request, so edits apply at once. Its format:
 * <pre>
 * tenants:
 *   t1:
 *     joinKey: the tenant's join key
 *     properties:
 *       topology.database.url: jdbc:postgresql://localhost:5432/topology_t1
 *       services.search.enabled: "true"
 * </pre>
 * Property keys are flat dotted strings; values are served as strings (an empty value as "").
 * Endpoints, all GET:
 * <ul>
 * <li>/api/v1/tenants: a JSON array of every tenant, [{"id", "joinKey", "properties": {key: value}}]</li>
 * <li>/api/v1/tenants/{id}: that tenant as one such object, 404 when the file lacks it</li>
 * <li>/api/v1/system/readiness: 200 when the file can be read, else 503</li>
 * </ul>
 * Each request is logged to stdout as one line.
 */
public class TenantRegistryServer {
    public static final String TENANTS_PATH = "/api/v1/tenants";
    public static final String READINESS_PATH = "/api/v1/system/readiness";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path tenantsFile;

    TenantRegistryServer(Path tenantsFile) {
        this.tenantsFile = tenantsFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: TenantRegistryServer TENANTS_FILE [PORT]");
            System.exit(2);
        }
        Path file = Path.of(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8049;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new TenantRegistryServer(file)::handle);
        server.start();
        System.out.printf("Tenant registry serving %s on http://127.0.0.1:%d%n", file, port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Answer answer;
        try {
            answer = answer(exchange.getRequestMethod(), path);
        } catch (IOException | RuntimeException e) {
            // An unreadable or malformed file
            answer = Answer.text(500, "Unable to read " + tenantsFile + ": " + e.getMessage());
        }
        byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        exchange.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.printf("%s %s %s %d%n", Instant.now(), exchange.getRequestMethod(), path, answer.status());
    }

    private Answer answer(String method, String path) throws IOException {
        if (!"GET".equals(method)) {
            return Answer.text(405, "Only GET is served");
        }
        if (READINESS_PATH.equals(path)) {
            try {
                readTenants();
                return Answer.text(200, "OK");
            } catch (IOException | RuntimeException e) {
                return Answer.text(503, "Unable to read " + tenantsFile + ": " + e.getMessage());
            }
        }
        if (TENANTS_PATH.equals(path)) {
            return Answer.json(readTenants());
        }
        if (path.startsWith(TENANTS_PATH + "/")) {
            String id = path.substring(TENANTS_PATH.length() + 1);
            for (Map<String, Object> tenant : readTenants()) {
                if (tenant.get("id").equals(id)) {
                    return Answer.json(tenant);
                }
            }
            return Answer.text(404, "Unknown tenant " + id);
        }
        return Answer.text(404, "No such endpoint " + path);
    }

    /**
     * The tenants of the file in its order, each as {id, joinKey, properties}.
     */
    private List<Map<String, Object>> readTenants() throws IOException {
        Object root;
        try (InputStream in = Files.newInputStream(tenantsFile)) {
            root = new Yaml().load(in);
        }
        List<Map<String, Object>> tenants = new ArrayList<>();
        Map<?, ?> byId = root instanceof Map<?, ?> map && map.get("tenants") instanceof Map<?, ?> t ? t : Map.of();
        byId.forEach((id, value) -> {
            Map<?, ?> entry = value instanceof Map<?, ?> m ? m : Map.of();
            Map<String, String> properties = new LinkedHashMap<>();
            if (entry.get("properties") instanceof Map<?, ?> props) {
                props.forEach((key, v) -> properties.put(String.valueOf(key), v == null ? "" : String.valueOf(v)));
            }
            Map<String, Object> tenant = new LinkedHashMap<>();
            tenant.put("id", String.valueOf(id));
            tenant.put("joinKey", entry.get("joinKey") == null ? null : String.valueOf(entry.get("joinKey")));
            tenant.put("properties", properties);
            tenants.add(tenant);
        });
        return tenants;
    }

    private record Answer(int status, String contentType, String body) {
        static Answer text(int status, String body) {
            return new Answer(status, "text/plain; charset=utf-8", body);
        }

        static Answer json(Object value) throws IOException {
            return new Answer(200, "application/json", MAPPER.writeValueAsString(value));
        }
    }
}
