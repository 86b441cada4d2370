/*
 * Log collector for support bundles that reads from a given directory. It keeps only files that
 * pass both the base matcher's checks and a topology log-name pattern.
 */
package com.jalrenor.topology.server.system.support;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.core.collectors.DefaultFilesMatcher;
import org.jalrenor.support.common.core.collectors.LogsCollector;

public class TopologyLogsCollector extends LogsCollector {

    private final File logsDir;

    public TopologyLogsCollector(File logsDir) {
        this.logsDir = logsDir;
        // The matcher is installed in the constructor, so every collect call on this instance
        // applies the topology filter.
        this.setFilesMatcher(new TopologyLogsMatcher());
    }

    @Override
    protected File getLogsDirectory() {
        return logsDir;
    }

    private static class TopologyLogsMatcher extends DefaultFilesMatcher {

        /**
         * Must match the whole file name: topology-service.log and topology-service.log.gz pass,
         * while topology.log and app.log do not.
         */
        private static final Pattern TOPOLOGY_LOG_PATTERN = Pattern.compile("topology-.+\\.log(\\.gz)?");

        @Override
        public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
            // The base checks run first, and the name check can only narrow their result, never
            // widen it.
            return super.isMatch(filePath, configuration) && isFileNameMatches(filePath);
        }

        private boolean isFileNameMatches(Path filePath) {
            String fileName = filePath.getFileName().toString();
            return TOPOLOGY_LOG_PATTERN.matcher(fileName).matches();
        }
    }

}
