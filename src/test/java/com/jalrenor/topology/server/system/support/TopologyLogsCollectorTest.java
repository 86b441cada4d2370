/*
 * Checks that the logs collector filters by both file name and modified time. Five one-line files
 * are written to a temporary log directory, and one of them is aged ten days. The collector is
 * then run over a range from one day back to now. Only the files whose names begin with
 * "topology-" and that were modified inside the range end up copied to the output directory.
 */
package com.jalrenor.topology.server.system.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopologyLogsCollectorTest {

    @Test
    void takesTopologyLogsOfTheDateRangeOnly(@TempDir Path logs, @TempDir Path out) throws Exception {
        // topology.log and router-service.log are rejected by name, while topology-old.log is
        // rejected only by its age.
        for (String name : new String[]{"topology-service.log", "topology-request.2024-01-01.1.log.gz", "topology.log",
                "router-service.log", "topology-old.log"}) {
            Files.writeString(logs.resolve(name), "line");
        }
        Instant old = Instant.now().minus(10, ChronoUnit.DAYS);
        // Ten days back lies well before the range's start of one day back.
        Files.setLastModifiedTime(logs.resolve("topology-old.log"), FileTime.from(old));

        Date today = new Date();
        // The second and third arguments bound the range from one day ago to now; the output
        // directory is the second argument to collect.
        new TopologyLogsCollector(logs.toFile()).collect(
                new SystemLogsConfiguration(true, Date.from(Instant.now().minus(1, ChronoUnit.DAYS)), today, false, false),
                out.toFile());

        try (var collected = Files.list(out)) {
            assertThat(collected.map(p -> p.getFileName().toString()))
                    .containsExactlyInAnyOrder("topology-service.log", "topology-request.2024-01-01.1.log.gz");
        }
    }
}
