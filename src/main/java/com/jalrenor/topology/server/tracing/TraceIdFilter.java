/*
 * Starts a tracing span for each HTTP request and keeps it active while the rest of the filter
 * chain runs. The request headers are copied into a map and handed to Tracer, which continues an
 * incoming W3C trace when the headers carry a valid one and starts a new root span otherwise.
 * While the span is active, its trace ID also sits in the logging MDC, so log lines written
 * further down the chain carry it.
 */
package com.jalrenor.topology.server.tracing;

import com.jalrenor.topology.server.JerseyFilterPriority;

import io.opentelemetry.api.trace.Span;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This servlet filter is responsible to generate a tracing span for each request.
 *
 **/
@RequiredArgsConstructor
@Slf4j
@Priority(JerseyFilterPriority.TRACER_PRIORITY)
@Component
public class TraceIdFilter extends OncePerRequestFilter {

    /**
     * Tracer to use when creating tracing spans.
     */
    private final Tracer tracer;

    @Override
    protected void doFilterInternal(@Nonnull final HttpServletRequest request,
            @Nonnull final HttpServletResponse response,
            @Nonnull final FilterChain filterChain) throws ServletException, IOException {
        if (log.isTraceEnabled()) {
            log.trace(
                    "Intercepting REST call {} {} with trace ID: {}",
                    request.getMethod(),
                    request.getRequestURI(),
                    request.getHeader("traceparent"));
        }
        final Span span = startSpan(request);
        // The scope closes at the end of the try, which restores the previous context and MDC
        // entry; only then does the finally block end the span, and it does so even when the chain
        // throws.
        try (final var ignored = tracer.activate(span)) {
            filterChain.doFilter(request, response);
        } finally {
            span.end();
        }
    }

    /**
     * Start the span for the request.
     *
     * @param request the request
     * @return span
     */
    private Span startSpan(final HttpServletRequest request) {
        final Map<String, String> headers = new HashMap<>();
        for (final Enumeration<String> headerNames = request.getHeaderNames();
            headerNames.hasMoreElements();) {
            final String header = headerNames.nextElement();
            // Only the first value of a repeated header is kept. Tracer matches header names
            // ignoring case, so the container's header casing does not matter.
            headers.put(header, request.getHeader(header));
        }

        return tracer.startServerSpan(headers, toSpanName(request));
    }

    /**
     * Extract the span name from the request.
     *
     * @param servletRequest the request
     * @return the span name
     */
    private String toSpanName(HttpServletRequest servletRequest) {
        // For example, a GET with path info /items/4 gives "GET /items/4"; when the request has no
        // path info, the name ends in "null".
        return String.format("%s %s", servletRequest.getMethod(), servletRequest.getPathInfo());
    }
}
