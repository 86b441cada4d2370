/*
 * Records three timings of one multi-line SQL statement and checks that the slow-queries provider
 * reports that statement as a duration metric and a count metric. Both metrics carry the query
 * text, collapsed onto one line, as their label.
 */
package com.jalrenor.topology.server.metrics.provider.singletenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.Map;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class SlowQueriesMetricsProviderTest {

    @Test
    void reportsAverageDurationAndCountPerQueryOnOneLine() {
        var metricsDataSource = new MetricsDataSource(new DriverManagerDataSource());
        // The timings are 100, 150 and 0; their mean 250/3 is 83.3, which is expected as 83 once
        // the fraction is dropped, and the count is 3.
        metricsDataSource.getMetrics().record("SELECT a\n    FROM t", 100);
        metricsDataSource.getMetrics().record("SELECT a\n    FROM t", 150);
        metricsDataSource.getMetrics().record("SELECT a\n    FROM t", 0);

        var metrics = new SlowQueriesMetricsProvider(new JFrogDataSource(metricsDataSource)).collect();

        // The newline and the indentation after it become one space, so the label reads SELECT a
        // FROM t.
        assertThat(metrics).extracting(Metric::getName, Metric::getValue, Metric::getLabels).containsExactly(
                tuple("duration", 83L, Map.of("query", "SELECT a FROM t")),
                tuple("count", 3L, Map.of("query", "SELECT a FROM t")));
    }
}
