/*
 * Stand-in for the support-bundle library's file filter: which log files LogsCollector takes.
 */
package org.jalrenor.support.common.core.collectors;

import java.nio.file.Path;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

public interface FilesMatcher {

    boolean isMatch(Path filePath, SystemLogsConfiguration configuration);
}
