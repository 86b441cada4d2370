package com.jalrenor.topology.environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;

/**
 * The folders of the service below the product home: var/data/topology, var/log and
 * var/work/topology. The log folder can be moved with topology.logDir.
 */
@Getter
public class TopologyFileSystemLayout {
    private final Path dataDir;
    private final Path logDir;
    private final Path workDir;

    public TopologyFileSystemLayout(Path homeDir, Path logDir) {
        Path varDir = homeDir.resolve("var");
        this.dataDir = varDir.resolve("data").resolve("topology");
        this.logDir = logDir;
        this.workDir = varDir.resolve("work").resolve("topology");
    }

    public void createDirectoriesIfNeeded() {
        for (Path dir : new Path[]{dataDir, logDir, workDir}) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UnprocessableConfigurationException("Unable to create directory " + dir, e);
            }
        }
    }
}
