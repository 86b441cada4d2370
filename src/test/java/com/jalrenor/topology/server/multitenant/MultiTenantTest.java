/*
 * Runs one server in multi-tenant mode against the test tenant registry. Tenants t1 and t2 start
 * with databases, while t3's database is created only later. Every test shares the server, the
 * registry and the tenant-aware data source, set up once in start and closed in stop. The tests
 * cover per-tenant data and keys, the tenant header rules, retried migrations and tenants added
 * and removed at run time.
 */
package com.jalrenor.topology.server.multitenant;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.topology.service.MultiTenantCleanupService;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Multi-tenant mode on the tenant registry stand-in: t1 and t2 with their databases, t3 whose
 * database is missing at start.
 */
class MultiTenantTest {
    /**
     * Static because all tests share one registry, one server and one data source, so tenant
     * changes made by one test stay visible to the others.
     */
    private static Tenants tenants;
    private static TestServer server;
    private static TenantStatusAwareDatasource dataSource;

    @BeforeAll
    static void start() throws Exception {
        // Connections to a missing database fail after 1 s instead of 30 s
        Path hikari = Files.writeString(Files.createTempFile("hikari", ".properties"), "connectionTimeout=1000\n");
        // Has to be set before the server starts so the connection pools pick up the short
        // timeout.
        System.setProperty("hikaricp.configurationFile", hikari.toString());
        tenants = new Tenants();
        // t3 is registered without a database so that its migration fails at start.
        for (String tenant : new String[]{"t1", "t2", "t3"}) {
            tenants.put(tenant);
        }
        tenants.createDatabase("t1");
        tenants.createDatabase("t2");
        // The migration retry waits 4 s with back-off 1. Health checks and the tenant cache run
        // every second. The cleanup's one-hour delay keeps it from running on its own, and the
        // zero stale threshold makes every node stale when the test calls it.
        server = TestServer.start(tenants.systemYaml()
                + "topology.database.migrationRetry.initialDelaySecs: 4\ntopology.database.migrationRetry.backoff: 1\n"
                + "topology.healthCheck.initialDelaySecs: 1\ntopology.healthCheck.intervalSecs: 1\n"
                + "topology.healthCheck.tenantCacheExpirationSecs: 1\n"
                + "topology.cleanup.initialDelaySecs: 3600\ntopology.cleanup.staleNodeThresholdSecs: 0\n");
        dataSource = server.context.getBean(TenantStatusAwareDatasource.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server closes before the databases are dropped, because the drop in Tenants.close
        // forces off any open connections.
        server.close();
        tenants.close();
    }

    @Test
    void servesEachTenantFromItsOwnDatabase() throws Exception {
        // Each tenant database gets its own service id, read straight from its configuration
        // table.
        assertThat(serviceId("t1")).startsWith("jftpl@").isNotEqualTo(serviceId("t2"));
        assertThat(Tenants.heartbeat(server, "t1", "jfrt@01t1")).isEqualTo("Receiving heartbeats completed");
        assertThat(Tenants.heartbeat(server, "t2", "jfrt@01t2")).isEqualTo("Receiving heartbeats completed");
        assertThat(topology("t1", "t1").body()).contains("jfrt@01t1").doesNotContain("jfrt@01t2");
        assertThat(topology("t2", "t2").body()).contains("jfrt@01t2").doesNotContain("jfrt@01t1");
        // a token signed with t1's join key is refused for t2
        assertThat(topology("t1", "t2").statusCode()).isEqualTo(401);

        // the stale cleanup (every node is stale here) goes through every active tenant
        server.context.getBean(MultiTenantCleanupService.class).deleteStaleNodes();
        // After the cleanup, each tenant's topology is empty, which shows the cleanup reached both
        // databases.
        assertThat(topology("t1", "t1").body()).isEqualTo("{\"services\":[]}");
        assertThat(topology("t2", "t2").body()).isEqualTo("{\"services\":[]}");
    }

    @Test
    void unknownOrMissingTenantIsUnauthorized() {
        HttpResponse<String> unknown = topology("t1", "x");
        assertThat(unknown.statusCode()).isEqualTo(401);
        // An unknown tenant id in the header gives 401, and the error names the id.
        assertThat(unknown.body()).contains("\"Missing tenant: x\"");
        // without the header no tenant is bound, and the tenant's Access client needs one
        HttpResponse<String> none = server.get("v1/topology", Tenants.token("t1"));
        assertThat(none.statusCode()).isEqualTo(401);
        assertThat(none.body()).contains("\"Missing tenant\"");
    }

    @Test
    void failedMigrationIsRetriedOnTheBackOffUntilTheDatabaseIsBack() throws Exception {
        waitFor(() -> readiness("t1") == 200);
        assertThat(readiness("t3")).isEqualTo(503);
        // The readiness check on t3 runs before the failed migration count is read, and the count
        // must be positive by then.
        dataSource.isTenantReady("t3");
        long failed = dataSource.failedDbMigrationCount();
        assertThat(failed).isPositive();
        // within the back-off no migration runs
        assertThat(dataSource.isTenantReady("t3")).isFalse();
        assertThat(dataSource.failedDbMigrationCount()).isEqualTo(failed);

        // The retry finds the new database on its next attempt, so t3 becomes ready without a
        // restart.
        tenants.createDatabase("t3");
        waitFor(() -> readiness("t3") == 200);
        assertThat(dataSource.getActiveTenants()).contains("t1", "t2", "t3");
        assertThat(serviceId("t3")).startsWith("jftpl@");
    }

    @Test
    void addedTenantIsMigratedAndServedAndDeletedOneIsNot() throws Exception {
        // The database is created before the tenant is registered, so the first migration that
        // follows the registry poll can succeed.
        tenants.createDatabase("t4");
        tenants.put("t4");
        waitFor(() -> topology("t4", "t4").statusCode() == 200);
        assertThat(dataSource.getDataSourceMetrics()).containsKey("t4");

        tenants.remove("t4");
        // Removal reaches the server only through the one-second registry poll, hence the wait.
        waitFor(() -> topology("t4", "t4").statusCode() == 401);
        assertThat(topology("t4", "t4").body()).contains("\"Missing tenant: t4\"");
        assertThat(dataSource.getActiveTenants()).doesNotContain("t4");
        // its pool is closed
        assertThat(dataSource.getDataSourceMetrics()).doesNotContainKey("t4");
    }

    /**
     * The token is signed with tokenTenant's join key while the header names tenant, so a mismatch
     * tests the cross-tenant refusal.
     */
    private static HttpResponse<String> topology(String tokenTenant, String tenant) {
        return server.get("v1/topology", Tenants.token(tokenTenant), "X-JFrog-Tenant-Id", tenant);
    }

    private static int readiness(String tenant) {
        return server.get("v1/system/readiness", null, "X-JFrog-Tenant-Id", tenant).statusCode();
    }

    private static String serviceId(String tenant) throws Exception {
        // Connects straight to the tenant's PostgreSQL database and returns the first
        // configuration value, or null if the table is empty.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
                + Tenants.database(tenant), "postgres", "");
                ResultSet row = connection.createStatement().executeQuery("SELECT property_value FROM tpl_configuration")) {
            return row.next() ? row.getString(1) : null;
        }
    }

    /**
     * Polls up to 300 times at 200 ms intervals, about 60 s, which also covers the migration
     * back-off and the registry poll.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
