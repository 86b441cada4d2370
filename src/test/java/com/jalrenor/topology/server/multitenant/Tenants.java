package com.jalrenor.topology.server.multitenant;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.jalrenor.commons.multitenantinfra.registry.server.TenantRegistryServer;
import com.jalrenor.topology.server.TestServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tenant registry stand-in serving a tenants file that the test edits, and a PostgreSQL
 * database per tenant (127.0.0.1:5432, user postgres), dropped on close.
 */
public class Tenants implements AutoCloseable {
    private final Path file;
    private final int port;
    private final Map<String, String> tenants = new LinkedHashMap<>();
    private final List<String> databases = new ArrayList<>();

    public Tenants() throws Exception {
        file = Files.createTempFile("tenants", ".yaml");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        write();
        TenantRegistryServer.main(new String[]{file.toString(), String.valueOf(port)});
    }

    /**
     * The system.yaml lines of multi-tenant mode on this registry, polled every second.
     */
    public String systemYaml() {
        return "shared.multiTenant.enabled: true\nshared.multiTenant.tenantRegistry.url: http://127.0.0.1:" + port
                + "\nshared.multiTenant.tenantRegistry.pollIntervalSecs: 1\n";
    }

    public static String database(String tenant) {
        return "topo_i5_" + ProcessHandle.current().pid() + "_" + tenant;
    }

    /**
     * Registers the tenant with its database settings and the given properties lines.
     */
    public void put(String tenant, String... properties) throws Exception {
        tenants.put(tenant, "  " + tenant + ":\n    joinKey: key-" + tenant + "\n    properties:\n"
                + "      topology.database.url: jdbc:postgresql://127.0.0.1:5432/" + database(tenant) + "\n"
                + "      topology.database.username: postgres\n      topology.database.password: \"\"\n"
                + String.join("", Arrays.stream(properties).map(p -> "      " + p + "\n").toList()));
        write();
    }

    public void remove(String tenant) throws Exception {
        tenants.remove(tenant);
        write();
    }

    public void createDatabase(String tenant) throws Exception {
        databases.add(database(tenant));
        sql("CREATE DATABASE " + database(tenant));
    }

    /**
     * An admin token of a service node of the tenant, signed with the tenant's join key.
     */
    public static String token(String tenant) {
        return TestServer.sign("key-" + tenant, Map.of("sub", "jfrt@01" + tenant + "/nodes/n1",
                "scp", "applied-permissions/admin", "aud", "*@*", "iss", "jfac@01test", "jti", "j" + System.nanoTime(),
                "exp", Instant.now().plusSeconds(600).getEpochSecond()));
    }

    /**
     * Sends one heartbeat of a healthy node for the tenant over gRPC and returns the answer.
     */
    public static String heartbeat(TestServer server, String tenant, String serviceId) throws Exception {
        return server.heartbeat(Serviceregistry.HeartbeatInfo.newBuilder().addServices(Serviceregistry.ServiceInfo.newBuilder()
                        .setServiceId(serviceId).setNodeId("n1").setRouterId("r1").setIp("10.0.0.1")
                        .addEndpoints(Serviceregistry.Endpoint.newBuilder().setPort(8081))).build(),
                TestServer.metadata("authorization", "Bearer " + token(tenant), "X-JFrog-Tenant-Id", tenant));
    }

    @Override
    public void close() throws Exception {
        for (String database : databases) {
            sql("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }

    private void write() throws Exception {
        Files.writeString(file, "tenants:\n" + String.join("", tenants.values()));
    }

    private static void sql(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
            connection.createStatement().execute(sql);
        }
    }
}
