/*
 * Checks which finished requests the request-log helper keeps. An HTTP entry is dropped only when
 * its path matches the HTTP filter, its status is ignored and its duration is within the
 * threshold; breaking any one of these keeps it, and a disabled helper keeps it too. gRPC entries
 * are judged against their own filter set. Each entry gets a real duration by sleeping between its
 * start and stop.
 */
package com.jalrenor.topology.server.logback;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.topology.environment.RequestLogConfiguration;

import java.util.Set;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.junit.jupiter.api.Test;

class RequestLogHelperTest {
    /**
     * The full path starts with /topology while the filter holds only /api/v1/system/ping, so the
     * match the helper makes is not plain equality of the whole path.
     */
    private static final String PING = "/topology/api/v1/system/ping";

    @Test
    void dropsOnlyEntriesOfAFilteredPathWithAnIgnoredStatusNoSlowerThanTheThreshold() throws Exception {
        RequestLogHelper helper = helper(true, 1000);
        assertThat(helper.shouldLogHttpEntry(entry(PING, 200, 0))).isFalse();
        // no path counts as a filtered one
        assertThat(helper.shouldLogHttpEntry(entry(null, 200, 0))).isFalse();
        assertThat(helper.shouldLogHttpEntry(entry("/topology/api/v1/topology", 200, 0))).isTrue();
        // 500 is not in the ignored status set {200}, so the entry is kept even though the path
        // matches.
        assertThat(helper.shouldLogHttpEntry(entry(PING, 500, 0))).isTrue();
        // With a 5 ms threshold, a 30 ms sleep makes the entry slower than the threshold, so it is
        // kept.
        assertThat(helper(true, 5).shouldLogHttpEntry(entry(PING, 200, 30))).isTrue();
        assertThat(helper(false, 1000).shouldLogHttpEntry(entry(PING, 200, 0))).isTrue();
    }

    @Test
    void grpcCallsHaveTheirOwnFilter() throws Exception {
        RequestLogHelper helper = helper(true, 1000);
        // The ping path is kept on the gRPC side because neither the gRPC filter nor the gRPC
        // ignored status set {0} matches it.
        assertThat(helper.shouldLogGrpcEntry(entry(PING, 200, 0))).isTrue();
        assertThat(helper.shouldLogGrpcEntry(entry("svc/SendHeartbeat", 0, 0))).isFalse();
        // The same heartbeat entry is kept as HTTP because only the gRPC filter lists
        // /SendHeartbeat.
        assertThat(helper.shouldLogHttpEntry(entry("svc/SendHeartbeat", 0, 0))).isTrue();
    }

    /**
     * One threshold value serves as both the HTTP and the gRPC duration limit.
     */
    private static RequestLogHelper helper(boolean enabled, int thresholdMillis) {
        return new RequestLogHelper(RequestLogConfiguration.builder().enabled(enabled)
                .httpPathFilter(Set.of("/api/v1/system/ping")).httpIgnoreStatusCodes(Set.of(200))
                .httpIgnoreDurationThresholdMillis(thresholdMillis)
                .grpcPathFilter(Set.of("/SendHeartbeat")).grpcIgnoreStatusCodes(Set.of(0))
                .grpcIgnoreDurationThresholdMillis(thresholdMillis).build());
    }

    /**
     * The duration is the time between start and stop, so a sleep of 0 gives a near-zero duration
     * that stays under any positive threshold.
     */
    private static HttpRequestLogEntry entry(String uri, int status, long sleepMillis) throws InterruptedException {
        HttpRequestLogEntry entry = new HttpRequestLogEntry().requestUri(uri).status(status).start();
        Thread.sleep(sleepMillis);
        entry.stop();
        return entry;
    }
}
