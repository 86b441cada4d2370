/*
 * Stand-in for the sign-in service's client library: the settings of a client.
 */
package org.jalrenor.access.client;

import java.security.GeneralSecurityException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.ssl.SSLContextBuilder;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.common.opentracing.TraceHeaderInjector;

/**
 * Each setting has a fluent setter of its name. The stand-in checks tokens locally, needs no
 * join request, node registration or gRPC channel, and verifies in microseconds; so
 * startupPingRetries, grpcUrl, skipNodeRegistration, forceRest, bypassAccessServer, serverInfo,
 * tenantProvider and the token verification cache settings are taken and not used.
 */
@Setter
@Getter(AccessLevel.PACKAGE)
@Accessors(fluent = true, chain = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AccessClientBuilder {
    /**
     * Milliseconds to connect; 0 waits without limit.
     */
    private int connectionTimeout;
    /**
     * Milliseconds to wait for data; 0 waits without limit.
     */
    private int socketTimeout;
    /**
     * The service whose tokens the client accepts (besides "*@*" ones).
     */
    private ServiceId serviceId;
    /**
     * The sign-in service's base URL that REST paths are added to.
     */
    private String serverUrl;
    /**
     * Sees each outgoing request and its response.
     */
    private HttpProcessor httpProcessor;
    private TraceHeaderInjector traceHeaderInjector;
    private SSLContextBuilder sslContextBuilder;
    private boolean noHostVerification;
    private int startupPingRetries;
    private String grpcUrl;
    private boolean skipNodeRegistration;
    private boolean forceRest;
    private boolean bypassAccessServer;
    private ServerInfo serverInfo;
    private TenantContextProvider tenantProvider;
    private long tokenVerificationResultCacheExpiry;
    private long tokenVerificationResultCacheSize;

    public static AccessClientBuilder newBuilder() {
        return new AccessClientBuilder();
    }

    /**
     * A client that has not joined yet: it makes REST calls, and its token checks fail until
     * AccessClientBootstrap joins it.
     */
    public AccessClient create() {
        HttpClientBuilder httpClient = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectionTimeout)
                        .setSocketTimeout(socketTimeout)
                        .build());
        if (httpProcessor != null) {
            // run by the client once the target host is in the context, so the whole URL is known
            httpClient.addInterceptorLast((HttpRequestInterceptor) httpProcessor);
            httpClient.addInterceptorLast((HttpResponseInterceptor) httpProcessor);
        }
        try {
            if (sslContextBuilder != null) {
                httpClient.setSSLContext(sslContextBuilder.build());
            }
        } catch (GeneralSecurityException e) {
            throw new AccessClientException("Unable to build the SSL context of the Access client", e);
        }
        if (noHostVerification) {
            httpClient.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return new AccessClient(this, httpClient.build(), null, null);
    }
}
