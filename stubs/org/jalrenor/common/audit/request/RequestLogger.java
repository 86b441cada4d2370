/*
 * Stand-in for the shared commons library: writes request-log entries as one INFO line each, with
 * the entry's fields in the MDC (req.* and res.* keys) for the layout to read.
 */
package org.jalrenor.common.audit.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class RequestLogger {
    /**
     * Named org.jalrenor.common.audit.request.RequestLogger; the logging configuration routes it
     * to the request log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RequestLogger.class);

    private RequestLogger() {
    }

    /**
     * True when the request logger takes INFO lines.
     */
    public static boolean isEnabled() {
        return LOG.isInfoEnabled();
    }

    /**
     * Sets the entry's MDC keys for this one call only and removes them afterwards. Lengths and
     * duration are always numbers, -1 when unknown; a null text field leaves its key out.
     */
    public static void log(HttpRequestLogEntry entry) {
        Map<String, String> mdc = new LinkedHashMap<>();
        mdc.put("req.remoteAddress", entry.getRemoteAddress());
        mdc.put("req.username", entry.getUsername());
        mdc.put("req.method", entry.getMethod());
        mdc.put("req.uri", entry.getRequestUri());
        mdc.put("req.contentLength", String.valueOf(orUnknown(entry.getRequestContentLength())));
        mdc.put("req.userAgent", entry.getUserAgent());
        mdc.put("req.status", String.valueOf(entry.getStatus()));
        mdc.put("req.duration", String.valueOf(entry.getDuration()));
        mdc.put("res.contentLength", String.valueOf(orUnknown(entry.getResponseContentLength())));
        try {
            mdc.forEach((key, value) -> {
                if (value != null) {
                    MDC.put(key, value);
                }
            });
            LOG.info("{} {} {}{} {} {} {}ms", entry.getRemoteAddress(), entry.getMethod(), entry.getRequestUri(),
                    entry.getQuery() == null ? "" : "?" + entry.getQuery(), entry.getProtocol(), entry.getStatus(),
                    entry.getDuration());
        } finally {
            mdc.keySet().forEach(MDC::remove);
        }
    }

    private static long orUnknown(Long length) {
        return length == null || length < 0 ? -1 : length;
    }
}
