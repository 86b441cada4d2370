/*
 * Stand-in for the metrics library: a source of metrics that the collector polls.
 */
package org.jalrenor.metrics.model;

import java.util.List;

public interface MetricProvider {

    /**
     * Prefix of every metric name of this provider; also the name that exclusions list.
     */
    String getName();

    String getDescription();

    /**
     * How often the collector refreshes this provider in the background.
     */
    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    long getLastUpdatedMillis();

    enum ReportType {
        CONTINUOUS
    }
}
