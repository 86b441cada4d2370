/*
 * Tests how multi-tenant services appear in the topology. Two tenants are set up with their own
 * databases: t1 enables xray-svc with canary beta, t2 enables nothing. A multi-tenant server is
 * started with service types jfxr and jfrt and a meta tenant id, and t1 gets a stored jfrt node by
 * heartbeat. A local HTTP server answers the pod list for namespace ns from the volatile pods
 * field. Tests set pods, then build providers and TopologyService directly and run them inside a
 * tenant through inTenant. The last test binds the meta tenant by hand and clears it afterwards.
 */
package com.jalrenor.topology.server.topology.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.KubernetesServiceFetcherConfiguration;
import com.jalrenor.topology.server.TenantContextService;
import com.jalrenor.topology.server.TestServer;
import com.jalrenor.topology.server.multitenant.ClosableContext;
import com.jalrenor.topology.server.multitenant.TenantMtServiceRegistryReader;
import com.jalrenor.topology.server.multitenant.Tenants;
import com.jalrenor.topology.server.topology.db.TopologyStorageService;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.topology.resource.TopologyResponseMapper;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.apis.CoreV1Api;

import java.net.InetSocketAddress;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.TaskScheduler;

/**
 * Multi-tenant services in the topology of a multi-tenant server (t1 enables the service name
 * xray-svc, t2 nothing; settings: jfxr and jfrt): from the settings through GET topology, and from
 * the pods of a stand-in Kubernetes API through TopologyService.
 */
class MtTopologyTest {
    /**
     * The paths annotation has stray spaces and an empty item, which the output shows trimmed and
     * dropped as ["/xray/api","/xray/ui"].
     */
    private static final String XRAY_POD = pod("jfxr", "3.2.0", "xray-svc", "https://xray.local:8443", " /xray/api, ,/xray/ui");
    private static Tenants tenants;
    private static TestServer server;
    private static HttpServer kubernetes;
    private static TenantContextService tenantContext;
    /**
     * The pods the stand-in lists; null makes it answer 500.
     */
    private static volatile String pods;

    @BeforeAll
    static void start() throws Exception {
        tenants = new Tenants();
        tenants.put("t1", "services.xray-svc.enabled: \"true\"", "services.xray-svc.canary: beta");
        tenants.put("t2");
        tenants.createDatabase("t1");
        tenants.createDatabase("t2");
        server = TestServer.start(tenants.systemYaml()
                + "topology.multiTenant.serviceTypes: jfxr, jfrt\nshared.multiTenant.metaTenantId: meta\n");
        tenantContext = server.context.getBean(TenantContextService.class);
        // t1's stored jfrt node is what later removes t1's jfrt settings entry.
        assertThat(Tenants.heartbeat(server, "t1", "jfrt@01t1")).isEqualTo("Receiving heartbeats completed");
        kubernetes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kubernetes.createContext("/api/v1/namespaces/ns/pods", exchange -> {
            String list = pods;
            // With pods null, the reply is 500 with an empty item list.
            byte[] body = ("{\"kind\":\"PodList\",\"apiVersion\":\"v1\",\"items\":[" + (list == null ? "" : list) + "]}").getBytes();
            exchange.sendResponseHeaders(list == null ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        kubernetes.start();
    }

    @AfterAll
    static void stop() throws Exception {
        kubernetes.stop(0);
        server.close();
        tenants.close();
    }

    @Test
    void settingsGiveOneReducedEntryPerTypeUnlessAStoredNodeHasTheType() {
        // t1 gets its stored jfrt node and a reduced jfxr entry from settings, but no jfrt
        // settings entry because a stored node has that type.
        assertThat(server.get("v1/topology", Tenants.token("t1"), "X-JFrog-Tenant-Id", "t1").body())
                .contains("\"jfrt@01t1\"", "{\"service_id\":\"jfxr@t1-multi-tenant-service\",\"node_id\":\"multi-tenant-service\"")
                .doesNotContain("jfrt@t1-multi-tenant-service");
        // t2 has no stored node, so both configured types appear as reduced entries.
        assertThat(server.get("v1/topology", Tenants.token("t2"), "X-JFrog-Tenant-Id", "t2").body())
                .contains("\"jfxr@t2-multi-tenant-service\"", "\"jfrt@t2-multi-tenant-service\"");
    }

    @Test
    void podsGiveEntriesEnrichedForTheTenantsThatEnableTheirService() throws Exception {
        // The jfcs pod has no name, URL or paths annotations.
        pods = XRAY_POD + "," + pod("jfcs", "1.0", null, null, null);
        TopologyService topologyService = topologyService(provider());
        // t1 enables xray-svc, so the pod gives a full entry. The host comes from the URL, the
        // port is 8443, https makes it secure, and the service name and canary are attached. The
        // jfcs pod only gives a reduced entry.
        assertThat(inTenant("t1", () -> json(topologyService.getTopology()))).contains("\"jfrt@01t1\"",
                "{\"service_id\":\"jfxr@000\",\"node_id\":\"cell\",\"ip\":\"xray.local\",",
                "{\"port\":8443,\"secure\":true,\"paths\":[\"/xray/api\",\"/xray/ui\"],",
                "\"multi_tenant_service_name\":\"xray-svc\",\"canary\":\"beta\"}",
                "{\"service_id\":\"jfcs@t1-multi-tenant-service\",\"node_id\":\"multi-tenant-service\"");
        // t2 enables nothing, so xray appears only as a reduced entry, without a service name.
        assertThat(inTenant("t2", () -> json(topologyService.getTopology())))
                .contains("{\"service_id\":\"jfxr@t2-multi-tenant-service\",\"node_id\":\"multi-tenant-service\"")
                .doesNotContain("multi_tenant_service_name");
    }

    @Test
    void onePodServicePerTypeFromTypeAndVersionAnnotations() throws Exception {
        // For jfxr, 1.10.0 must win over 1.9.0, which only a version comparison gives, since a
        // text comparison puts "1.9.0" higher. The jfmc pod, with no version annotation, gives no
        // entry.
        pods = String.join(",", pod("jfxr", "1.10.0", null, null, null), pod("jfxr", "1.9.0", null, null, null),
                pod("jfmc", null, null, null, null), pod("jfcs", "2.0", "cs-svc", null, "/cs"));
        K8SMultiTenantServiceNodesProvider provider = provider();
        // the highest version of a type is kept; a name without URL gives a reduced entry
        List<ServiceNode> nodes = inTenant("t1", provider::getWithMtDetails);
        assertThat(nodes).extracting(node -> node.getServiceId().getFormattedName(),
                ServiceNode::getNodeId, ServiceNode::getVersion).containsExactlyInAnyOrder(
                tuple("jfxr@t1-multi-tenant-service", "multi-tenant-service", "1.10.0"),
                tuple("jfcs@t1-multi-tenant-service", "multi-tenant-service", "2.0"));
        provider.destroy();
    }

    @Test
    void providerFallsBackToTheSettingsUntilAFirstFetchAndThenKeepsTheLastOne() throws Exception {
        // The first pod fetch answers 500, so the provider has no pod list yet.
        pods = null;
        K8SMultiTenantServiceNodesProvider provider = provider();
        List<String> settings = List.of("jfxr@t2-multi-tenant-service", "jfrt@t2-multi-tenant-service");
        // Until a fetch succeeds, all three lookups return the settings entries for t2 in settings
        // order.
        assertThat(inTenant("t2", () -> ids(provider.get()))).isEqualTo(settings);
        assertThat(inTenant("t2", () -> ids(provider.getWithMtDetails()))).isEqualTo(settings);
        TenantMtServiceRegistryReader.MtTenantConfig config = new TenantMtServiceRegistryReader.MtTenantConfig("t2", Set.of(), Map.of());
        assertThat(inTenant("t2", () -> ids(provider.getWithMtDetails(config)))).isEqualTo(settings);

        pods = pod("jfcs", "1.0", null, null, null);
        // Waits up to 50 rounds of 200 ms, about 10 seconds, for a successful fetch to replace the
        // settings.
        for (int i = 0; i < 50 && inTenant("t2", () -> ids(provider.get())).equals(settings); i++) {
            Thread.sleep(200);
        }
        pods = null;
        // 2500 ms is well past the 1-second cache timeout, so a refresh is attempted against the
        // 500 reply, and the last fetched list stays.
        Thread.sleep(2500);
        assertThat(inTenant("t2", () -> ids(provider.get()))).containsExactly("jfcs@t2-multi-tenant-service");
        provider.destroy();
    }

    @Test
    void metaTenantGetsEveryServiceEnrichedWithoutCanaryAndNoStoredNode() throws Exception {
        // For the meta tenant the result is the pod's node alone: no stored node and no settings
        // entries. The canary is null although t1 sets beta.
        pods = XRAY_POD;
        TopologyService topologyService = topologyService(provider());
        com.jalrenor.commons.multitenantinfra.context.TenantContextService binding =
                server.context.getBean(com.jalrenor.commons.multitenantinfra.context.TenantContextService.class);
        // The id "meta" matches shared.multiTenant.metaTenantId in the server configuration.
        binding.setTenantContext(TenantContext.builder().id("meta").build());
        try {
            assertThat(topologyService.getTopology()).singleElement().satisfies(node -> {
                assertThat(node.getServiceId().getFormattedName()).isEqualTo("jfxr@000");
                assertThat(node.getMultiTenantServiceName()).isEqualTo("xray-svc");
                assertThat(node.getCanary()).isNull();
            });
        } finally {
            // Cleared in finally so no later test runs in the meta tenant.
            binding.clearTenantContext();
        }
    }

    /**
     * The service type annotation is always written, each other annotation only when its value is
     * non-null. nanoTime keeps pod names of one type distinct.
     */
    private static String pod(String type, String version, String name, String url, String paths) {
        StringBuilder annotations = new StringBuilder("\"jfrog.io/service_type\":\"" + type + "\"");
        for (String[] annotation : new String[][]{{"app_version", version}, {"service_name", name},
                {"service_url", url}, {"service_path_match", paths}}) {
            if (annotation[1] != null) {
                annotations.append(",\"jfrog.io/").append(annotation[0]).append("\":\"").append(annotation[1]).append('"');
            }
        }
        return "{\"metadata\":{\"name\":\"" + type + "-" + System.nanoTime() + "\",\"annotations\":{" + annotations + "}}}";
    }

    /**
     * Cache timeout 1 second and client timeout 5 seconds; the namespace is always "ns", and the
     * API client points at the local server.
     */
    private static K8SMultiTenantServiceNodesProvider provider() {
        return new K8SMultiTenantServiceNodesProvider(KubernetesServiceFetcherConfiguration.builder().enabled(true)
                .cacheTimeout(Duration.ofSeconds(1)).clientTimeout(Duration.ofSeconds(5)).build(), Clock.systemUTC(),
                () -> "ns", new CoreV1Api(new ApiClient().setBasePath("http://127.0.0.1:" + kubernetes.getAddress().getPort())),
                server.context.getBean(MultiTenantServiceNodesProvider.class), tenantContext,
                server.context.getBean(TaskScheduler.class));
    }

    /**
     * Wires a TopologyService whose dispatcher uses the given provider, with every other
     * collaborator taken from the running server.
     */
    private static TopologyService topologyService(MultiTenantServiceNodesProvider provider) {
        return new TopologyService(tenantContext, server.context.getBean(TopologyStorageService.class),
                new MultiTenantMtTopologyDispatcher(provider, tenantContext, server.context.getBean(TenantMtServiceRegistryReader.class),
                        server.context.getBean(MultiTenantConfiguration.class)), server.context.getBean(ConfigurationProvider.class));
    }

    private static <T> T inTenant(String tenant, Callable<T> work) throws Exception {
        // The tenant stays bound only for the try block and is released when the context closes.
        try (ClosableContext ignored = new ClosableContext(tenantContext, tenant)) {
            return work.call();
        }
    }

    /**
     * The GET topology entries of the nodes, as a service admin gets them.
     */
    private static String json(List<ServiceNode> nodes) throws Exception {
        List<Object> entries = new ArrayList<>();
        nodes.forEach(node -> entries.add(TopologyResponseMapper.MAPPER.serviceNodeToServiceInfoResponseEnriched(node)));
        // Serialized with the server's own ObjectMapper, so the field names match what GET
        // topology returns.
        return server.context.getBean(ObjectMapper.class).writeValueAsString(entries);
    }

    private static List<String> ids(List<ServiceNode> nodes) {
        return nodes.stream().map(node -> node.getServiceId().getFormattedName()).toList();
    }
}
