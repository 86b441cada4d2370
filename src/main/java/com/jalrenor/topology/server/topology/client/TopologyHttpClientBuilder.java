package com.jalrenor.topology.server.topology.client;

import com.jalrenor.topology.environment.ConfigurationProvider;

import org.apache.http.impl.client.HttpClientBuilder;

public class TopologyHttpClientBuilder extends HttpClientBuilder {
    public TopologyHttpClientBuilder(ConfigurationProvider configurationProvider) {
        // Every client built here sends its requests through the auditing executor.
        setRequestExecutor(new TopologyRequestExecutor());
        // Version and revision come from the configuration provider at build time.
        setUserAgent(String.format("Topology %s/%s", configurationProvider.getVersion(), configurationProvider.getRevision()));
    }
}
