package com.jalrenor.topology.server.topology.client;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.audit.request.out.RequestOutProcessor;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;

public class TopologyHttpClientBuilder extends HttpClientBuilder {
    public TopologyHttpClientBuilder(ConfigurationProvider configurationProvider) {
        // Every client built here sends its requests through the auditing executor.
        setRequestExecutor(new TopologyRequestExecutor());
        // Version and revision come from the configuration provider at build time.
        setUserAgent(String.format("Topology %s/%s", configurationProvider.getVersion(), configurationProvider.getRevision()));
    }

    /**
     * The request executor runs only on an open connection, so a call that fails to connect (the
     * far side is down) is logged here, with status -1. A call the executor logged is not logged
     * again: logging removes the processor's state from the context.
     */
    @Override
    protected ClientExecChain decorateMainExec(ClientExecChain mainExec) {
        return (route, request, context, execAware) -> {
            RequestOutProcessor requestOutProcessor = new RequestOutProcessor();
            requestOutProcessor.process(request, context);
            try {
                return mainExec.execute(route, request, context, execAware);
            } catch (IOException | HttpException | RuntimeException e) {
                requestOutProcessor.process(e, context);
                throw e;
            }
        };
    }
}
