/*
 * Stand-in for the storage library's DatabaseMetrics: run count and total time per SQL text.
 */
package org.jalrenor.storage.metric;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseMetrics {

    private static final int TOP_QUERIES = 10;
    private static final Comparator<MetricSqlQuery> BY_TOTAL_TIME =
            Comparator.comparingLong(MetricSqlQuery::getTotalTime).thenComparing(MetricSqlQuery::getSql);

    private final Map<String, MetricSqlQuery> queries = new ConcurrentHashMap<>();

    public void record(String sql, long elapsedMillis) {
        queries.merge(sql, new MetricSqlQuery(sql, 1, elapsedMillis),
                (a, b) -> new MetricSqlQuery(sql, a.getCount() + 1, a.getTotalTime() + elapsedMillis));
    }

    /**
     * The ten queries with the most total time, in ascending order of total time.
     */
    public SortedSet<MetricSqlQuery> topQueriesByTotalTime() {
        TreeSet<MetricSqlQuery> top = new TreeSet<>(BY_TOTAL_TIME);
        for (MetricSqlQuery query : queries.values()) {
            top.add(query);
            if (top.size() > TOP_QUERIES) {
                top.pollFirst();
            }
        }
        return top;
    }
}
