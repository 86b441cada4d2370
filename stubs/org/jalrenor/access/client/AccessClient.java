/*
 * Stand-in for the sign-in service's client library: checks tokens and calls the sign-in
 * service's REST API.
 */
package org.jalrenor.access.client;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.RestRequest;
import org.jalrenor.client.http.RestResponse;

/**
 * Immutable: useAuth and joining give new clients that share the HTTP client, which close()
 * releases.
 */
@Slf4j
public class AccessClient {
    private final AccessClientBuilder settings;
    private final CloseableHttpClient httpClient;
    private final String joinKey;
    private final String bearerToken;
    private final TokenClient tokenClient;

    AccessClient(AccessClientBuilder settings, CloseableHttpClient httpClient, String joinKey, String bearerToken) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.joinKey = joinKey;
        this.bearerToken = bearerToken;
        this.tokenClient = new TokenClient(settings.serviceId(), joinKey);
    }

    public TokenClient token() {
        return tokenClient;
    }

    /**
     * This client sending the given bearer token with its REST calls; null sends none.
     */
    public AccessClient useAuth(String bearerToken) {
        return new AccessClient(settings, httpClient, joinKey, bearerToken);
    }

    /**
     * This client checking tokens with the join key.
     */
    AccessClient withJoinKey(String joinKey) {
        return new AccessClient(settings, httpClient, joinKey, bearerToken);
    }

    /**
     * Calls the server URL plus the request's path, with the trace headers. Any answer is
     * returned, also a non-2xx one.
     *
     * @throws AccessClientException when no answer comes (e.g. the far side is down); the HTTP
     *                               processor then sees a response without a status line
     */
    public RestResponse restCall(RestRequest request) {
        String url = settings.serverUrl().replaceAll("/+$", "") + request.getPath();
        HttpUriRequest httpRequest = RequestBuilder.create(request.getMethod()).setUri(url).build();
        if (settings.traceHeaderInjector() != null) {
            Map<String, String> traceHeaders = settings.traceHeaderInjector().headersToInject(request.getMethod(), url);
            traceHeaders.forEach(httpRequest::addHeader);
        }
        if (bearerToken != null) {
            httpRequest.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
        }
        // the processor keeps its per-call state in this context
        HttpClientContext context = HttpClientContext.create();
        try (CloseableHttpResponse response = httpClient.execute(httpRequest, context)) {
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            return new RestResponse(response.getStatusLine().getStatusCode(), body);
        } catch (IOException e) {
            reportNoResponse(context);
            throw new AccessClientException("Call to Access failed: " + request.getMethod() + " " + url + ": "
                    + e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Hands the HTTP processor a response whose status line is null, which stands for "no answer".
     */
    private void reportNoResponse(HttpClientContext context) {
        if (settings.httpProcessor() == null) {
            return;
        }
        BasicHttpResponse noResponse = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, 0, null)) {
            @Override
            public StatusLine getStatusLine() {
                return null;
            }
        };
        try {
            settings.httpProcessor().process(noResponse, context);
        } catch (HttpException | IOException e) {
            log.debug("HTTP processor failed on a call without response", e);
        }
    }
}
