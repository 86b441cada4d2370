/*
 * Stand-in for the shared commons library: one entry of the request log, filled by the HTTP filter
 * and the gRPC interceptor and written by RequestLogger.
 */
package org.jalrenor.common.audit.request;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class HttpRequestLogEntry {
    private String remoteAddress;
    private String method;
    private String requestUri;
    private String query;
    private String scheme;
    private String protocol;
    private Long requestContentLength;
    private String userAgent;
    private int status;
    private String username;
    private Long responseContentLength;
    /**
     * Milliseconds from start() to stop(); -1 until both ran.
     */
    private long duration = -1;
    @ToString.Exclude
    private long startNanos = -1;

    public HttpRequestLogEntry remoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public HttpRequestLogEntry method(String method) {
        this.method = method;
        return this;
    }

    public HttpRequestLogEntry requestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public HttpRequestLogEntry query(String query) {
        this.query = query;
        return this;
    }

    public HttpRequestLogEntry scheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public HttpRequestLogEntry protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    /**
     * Null or negative means unknown.
     */
    public HttpRequestLogEntry requestContentLength(Long requestContentLength) {
        this.requestContentLength = requestContentLength;
        return this;
    }

    public HttpRequestLogEntry userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequestLogEntry status(int status) {
        this.status = status;
        return this;
    }

    public HttpRequestLogEntry username(String username) {
        this.username = username;
        return this;
    }

    /**
     * Null or negative means unknown.
     */
    public HttpRequestLogEntry responseContentLength(Long responseContentLength) {
        this.responseContentLength = responseContentLength;
        return this;
    }

    /**
     * Starts timing the request.
     */
    public HttpRequestLogEntry start() {
        startNanos = System.nanoTime();
        return this;
    }

    /**
     * Ends timing; the duration is then the milliseconds since start(). Without a start the
     * duration stays -1.
     */
    public void stop() {
        if (startNanos >= 0) {
            duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        }
    }
}
