/*
 * Stand-in for the storage library's MetricSqlQuery: how often one SQL text ran and for how long.
 */
package org.jalrenor.storage.metric;

import lombok.Value;

@Value
public class MetricSqlQuery {
    String sql;
    long count;
    /**
     * Milliseconds spent in all runs together.
     */
    long totalTime;
}
