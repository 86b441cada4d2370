/*
 * Stand-in for the support-bundle library's log settings: whether LogsCollector runs, the date range
 * of the files it takes (whole days, both ends included) and what it scrubs from them.
 */
package org.jalrenor.support.common.config;

import java.util.Date;

public record SystemLogsConfiguration(boolean enabled, Date startDate, Date endDate, boolean scrubIps,
                                      boolean scrubUserNames) {
}
