/*
 * Servlet filter that records one access-log entry per HTTP request. It opens the entry before the
 * chain runs and closes it in finally, so a chain that throws still produces an entry.
 * RequestLogHelper then uses path, status and duration to choose between the request logger and a
 * trace line. Errors while building or writing the entry are logged and swallowed, so they never
 * change the response.
 */
package com.jalrenor.topology.server.logback;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.environment.RequestLogConfiguration;
import com.jalrenor.topology.server.JerseyFilterPriority;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Priority(JerseyFilterPriority.REQUEST_LOG_PRIORITY)
@Component
@Slf4j
public class RequestLogFilter extends OncePerRequestFilter {

    private final HttpRequestRemoteAddressHelper remoteAddressHelper;
    private final LoggerFacade loggerFacade;
    private final RequestLogHelper requestLogHelper;

    /**
     * The logging rules are read from configuration once, here. Later configuration changes do not
     * reach this filter.
     */
    RequestLogFilter(HttpRequestRemoteAddressHelper remoteAddressHelper, LoggerFacade loggerFacade, ConfigurationProvider configurationProvider) {
        this.remoteAddressHelper = remoteAddressHelper;
        this.loggerFacade = loggerFacade;
        RequestLogConfiguration requestLogConfiguration = configurationProvider.getRequestLogConfiguration();
        requestLogHelper = new RequestLogHelper(requestLogConfiguration);
    }

    /**
     * The constructor Spring uses. It supplies a default address helper and logger facade.
     */
    @Autowired
    public RequestLogFilter(ConfigurationProvider configurationProvider) {
        this(new HttpRequestRemoteAddressHelper(), new LoggerFacade(), configurationProvider);
    }

    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain) throws ServletException, IOException {
        log.trace("Intercepting REST call {} {}", request.getMethod(), request.getRequestURI());
        HttpRequestLogEntry logEntry = null;
        // Downstream code writes into this buffer rather than the real response. The chain
        // receives only the wrapper.
        ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);
        try {
            // isEnabled() is checked again at the end. If logging is switched off mid-request, the
            // opened entry is dropped. If it is switched on mid-request, logEntry is still null
            // and nothing is written.
            if (loggerFacade.isEnabled()) {
                logEntry = safeBegin(request);
            }
            filterChain.doFilter(request, responseWrapper);
        } finally {
            // Runs in finally so the client gets the buffered body even when the chain throws.
            // Spring's copy also sets Content-Length on the uncommitted raw response, which is why
            // it must come before safeEnd reads that header.
            responseWrapper.copyBodyToResponse();
            if (loggerFacade.isEnabled() && logEntry != null) {
                // The raw response is passed, not the wrapper, so status and headers are read
                // after the body copy.
                safeEnd(logEntry, request, response);
            }
        }
    }

    /**
     * Returns null on any failure. A null entry tells doFilterInternal to skip safeEnd for this
     * request.
     */
    private HttpRequestLogEntry safeBegin(HttpServletRequest request) {
        try {
            log.trace("Logging request {} {}: begin", request.getMethod(), request.getRequestURI());
            HttpRequestLogEntry logEntry = new HttpRequestLogEntry();
            logEntry.
                    remoteAddress(remoteAddressHelper.getRemoteAddress(request)).
                    method(request.getMethod()).
                    requestUri(request.getRequestURI()).
                    requestContentLength(request.getContentLengthLong()).
                    userAgent(request.getHeader("User-Agent"));
            // Timing starts here. The duration covers the chain and the body copy up to stop() in
            // safeEnd.
            return logEntry.start();
        } catch (Exception e) {
            log.warn("Caught error while logging HTTP request", e);
            return null;
        }
    }

    private void safeEnd(HttpRequestLogEntry logEntry, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Stops the timer before reading anything else, so the measured duration ends at this
            // point.
            logEntry.stop();
            log.trace("Logging request {} {}: ended with {}", request.getMethod(), request.getRequestURI(), response.getStatus());
            logEntry.
                    status(response.getStatus()).
                    username((String) request.getAttribute("AuthenticationService::username")).
                    responseContentLength(getContentLength(response));

            // Entries the helper filters out still appear at trace level.
            if (requestLogHelper.shouldLogHttpEntry(logEntry)) {
                loggerFacade.log(logEntry);
            } else {
                log.trace(logEntry.toString());
            }
        } catch (Exception e) {
            log.warn("Caught error while logging HTTP request", e);
        }
    }

    /**
     * A header of "512" gives 512L, and a missing header gives null. A non-numeric value throws
     * NumberFormatException, which safeEnd catches, and the entry is not logged.
     */
    private Long getContentLength(HttpServletResponse response) {
        String header = response.getHeader(HttpHeaders.CONTENT_LENGTH);
        if (header != null) {
            return Long.valueOf(header);
        }
        return null;
    }

}
