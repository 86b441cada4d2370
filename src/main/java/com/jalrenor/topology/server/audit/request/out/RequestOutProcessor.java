/*
 * Times and logs each outgoing HTTP call that passes through an Apache HttpClient processor chain.
 * The request hook stores a RequestOutLogger in the HttpContext, holding the method, the target
 * URL and the start instant. The response hook or the exception hook then looks that logger up,
 * emits one log event whose details sit in MDC entries, and removes it. The request hook must run
 * first on the same context, otherwise the completion hooks find nothing and log nothing.
 */
package com.jalrenor.topology.server.audit.request.out;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.slf4j.MDC;

@Slf4j
public class RequestOutProcessor implements HttpProcessor {

    public static final String KEY_METHOD = "out.req.method";
    public static final String KEY_URL = "out.req.url";
    public static final String KEY_STATUS = "out.req.status";
    public static final String KEY_MESSAGE = "out.req.message";
    public static final String KEY_DURATION = "out.req.duration";

    /**
     * The fully qualified class name is the attribute key, so the stored logger does not collide
     * with other attributes in the shared context.
     */
    private static final String CONTEXT_KEY = RequestOutProcessor.class.getName();

    @Override
    public void process(HttpRequest request, HttpContext context) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);
        // The host prefix is only available from an HttpCoreContext. For any other or null context
        // it is the empty string, and the logged URL is just the request URI.
        String targetHost = optionalContext.filter(HttpCoreContext.class::isInstance)
                .map(HttpCoreContext.class::cast)
                .map(HttpCoreContext::getTargetHost)
                .map(HttpHost::toURI)
                .orElse("");
        RequestLine requestLine = request.getRequestLine();
        // With a null context nothing is stored, so the later hooks for this request log nothing.
        optionalContext.ifPresent(c -> c.setAttribute(CONTEXT_KEY,
                new RequestOutLogger(requestLine.getMethod(), targetHost + requestLine.getUri())));
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        // A response without a status line is still logged, using status -1 and the text
        // "UNKNOWN".
        Optional.ofNullable(response.getStatusLine()).ifPresentOrElse(
                status -> processResponse(context, status.getStatusCode(), status.getReasonPhrase()),
                () -> processResponse(context, -1, "UNKNOWN")
        );

    }

    /**
     * Covers calls that fail without a response: the status is -1 and the message is the
     * exception's message, which may be null.
     */
    public void process(Exception e, HttpContext context) {
        processResponse(context, -1, e.getMessage());
    }

    /**
     * The finally block removes the logger even if logging throws, so a reused context never
     * carries a stale start time. A second completion call on the same context finds nothing, so
     * each request is logged at most once.
     */
    private void processResponse(HttpContext context, int status, String message) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);
        try {
            Object attribute = optionalContext.map(c -> c.getAttribute(CONTEXT_KEY)).orElse(null);
            if (attribute instanceof RequestOutLogger logger) {
                logger.log(status, message);
            }
        } finally {
            optionalContext.ifPresent(c -> c.removeAttribute(CONTEXT_KEY));
        }
    }

    @EqualsAndHashCode
    @Slf4j
    static class RequestOutLogger {
        /**
         * The start time is left out of equality, so two loggers with the same method and URL
         * compare equal whatever their timing.
         */
        @EqualsAndHashCode.Exclude
        private final Instant start;
        private final String httpMethod;
        private final String callUri;

        RequestOutLogger(String httpMethod, String callUri) {
            this.httpMethod = httpMethod;
            this.callUri = callUri;
            this.start = Instant.now();
        }

        void log(int statusCode, String statusText) {
            // Milliseconds from construction to this call; a call started at 10.000 s and finished
            // at 10.250 s logs "250".
            long duration = Duration.between(start, Instant.now()).toMillis();
            String status = String.valueOf(statusCode);
            // The try-with-resources removes every MDC key on exit, so none of them leak into
            // later log events on this thread.
            try (MDC.MDCCloseable ignore1 = MDC.putCloseable(KEY_METHOD, httpMethod);
                 MDC.MDCCloseable ignore2 = MDC.putCloseable(KEY_URL, callUri);
                 MDC.MDCCloseable ignore3 = MDC.putCloseable(KEY_DURATION, String.valueOf(duration));
                 MDC.MDCCloseable ignore4 = MDC.putCloseable(KEY_STATUS, status);
                 MDC.MDCCloseable ignore5 = MDC.putCloseable(KEY_MESSAGE, statusText)
            ) {
                // the request details are carried by the MDC entries
                log.info("");
            }
        }
    }
}
