/*
 * Stand-in for the metrics library: one measured value of a provider.
 */
package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Metric {
    /**
     * Joined to the provider name in the output: provider "p" and name "n" give "p_n".
     */
    String name;
    MetricType type;
    Map<String, Object> labels;
    String description;
    Number value;

    public enum MetricType {
        COUNTER("counter"),
        GAUGE("gauge"),
        SECONDS("gauge"),
        BYTES("gauge");

        private final String openMetricsType;

        MetricType(String openMetricsType) {
            this.openMetricsType = openMetricsType;
        }

        /**
         * The type name of the "# TYPE" line; seconds and bytes are gauges there.
         */
        public String openMetricsType() {
            return openMetricsType;
        }
    }
}
