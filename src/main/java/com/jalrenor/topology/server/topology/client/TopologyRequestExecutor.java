/*
 * Hands every request sent on an open connection to a new RequestOutProcessor before sending, then
 * hands it either the response or the thrown failure; the failure path rethrows, so callers see
 * the same error.
 */
package com.jalrenor.topology.server.topology.client;

import com.jalrenor.topology.server.audit.request.out.RequestOutProcessor;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Request executor that hands each outgoing request, its response or its failure to a {@link RequestOutProcessor}.
 */
public class TopologyRequestExecutor extends HttpRequestExecutor {
    @Override
    public HttpResponse execute(
            HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {

        // Local to each call, so concurrent requests never share a processor object.
        RequestOutProcessor requestOutProcessor = new RequestOutProcessor();

        requestOutProcessor.process(request, context);
        try {
            HttpResponse response = super.execute(request, conn, context);
            requestOutProcessor.process(response, context);

            return response;
        } catch (IOException | HttpException | RuntimeException e) {
            // Catching RuntimeException as well means unchecked failures are also recorded before
            // being rethrown unchanged.
            requestOutProcessor.process(e, context);
            throw e;
        }
    }
}
