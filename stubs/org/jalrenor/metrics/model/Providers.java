/*
 * Stand-in for the metrics library: the providers the library itself brings (host memory and CPU,
 * JVM threads, disk space of the product home).
 */
package org.jalrenor.metrics.model;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric.MetricType;

public final class Providers {

    private Providers() {
    }

    /**
     * A new mutable list with one instance of each predefined provider; "app_disk" measures the
     * file store holding homeDir.
     */
    public static List<MetricProvider> getPredefinedProviders(String homeDir) {
        return new ArrayList<>(List.of(new SysMemory(), new SysCpu(), new JvmThreads(), new AppDisk(Path.of(homeDir))));
    }

    /**
     * True for the providers that getPredefinedProviders made.
     */
    public static boolean isPredefined(MetricProvider provider) {
        return provider instanceof Predefined;
    }

    private static Metric metric(String name, MetricType type, String description, Number value) {
        return Metric.builder().name(name).type(type).labels(Map.of()).description(description).value(value).build();
    }

    private abstract static class Predefined implements MetricProvider {
        private final String name;
        private final String description;
        private volatile long lastUpdated;

        Predefined(String name, String description) {
            this.name = name;
            this.description = description;
        }

        abstract List<Metric> measure();

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public long getRefreshIntervalMillis() {
            return TimeUnit.SECONDS.toMillis(30);
        }

        @Override
        public List<Metric> collect() {
            List<Metric> metrics = measure();
            lastUpdated = System.currentTimeMillis();
            return metrics;
        }

        @Override
        public ReportType getReportType() {
            return ReportType.CONTINUOUS;
        }

        @Override
        public long getLastUpdatedMillis() {
            return lastUpdated;
        }
    }

    private static final class SysMemory extends Predefined {
        SysMemory() {
            super("sys_memory", "Host memory");
        }

        @Override
        List<Metric> measure() {
            var os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            return List.of(
                    metric("total_bytes", MetricType.BYTES, "Total physical memory", os.getTotalMemorySize()),
                    metric("free_bytes", MetricType.BYTES, "Free physical memory", os.getFreeMemorySize()),
                    metric("swap_total_bytes", MetricType.BYTES, "Total swap space", os.getTotalSwapSpaceSize()),
                    metric("swap_free_bytes", MetricType.BYTES, "Free swap space", os.getFreeSwapSpaceSize()));
        }
    }

    private static final class SysCpu extends Predefined {
        SysCpu() {
            super("sys_cpu", "Host and process CPU");
        }

        @Override
        List<Metric> measure() {
            var os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Loads are fractions 0..1, negative while the platform has no reading yet.
            return List.of(
                    metric("processors", MetricType.GAUGE, "Available processors", os.getAvailableProcessors()),
                    metric("load_average", MetricType.GAUGE, "System load average of the last minute", os.getSystemLoadAverage()),
                    metric("system_load", MetricType.GAUGE, "Recent CPU usage of the whole host", os.getCpuLoad()),
                    metric("process_load", MetricType.GAUGE, "Recent CPU usage of this process", os.getProcessCpuLoad()),
                    metric("process_time_seconds", MetricType.SECONDS, "CPU time used by this process",
                            os.getProcessCpuTime() / 1e9));
        }
    }

    private static final class JvmThreads extends Predefined {
        JvmThreads() {
            super("jvm_threads", "JVM threads");
        }

        @Override
        List<Metric> measure() {
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            return List.of(
                    metric("current", MetricType.GAUGE, "Live threads", threads.getThreadCount()),
                    metric("daemon", MetricType.GAUGE, "Live daemon threads", threads.getDaemonThreadCount()),
                    metric("peak", MetricType.GAUGE, "Most live threads since start", threads.getPeakThreadCount()),
                    metric("started", MetricType.COUNTER, "Threads started since start", threads.getTotalStartedThreadCount()));
        }
    }

    private static final class AppDisk extends Predefined {
        private final Path homeDir;

        AppDisk(Path homeDir) {
            super("app_disk", "Disk space of the product home");
            this.homeDir = homeDir;
        }

        @Override
        List<Metric> measure() {
            try {
                FileStore store = Files.getFileStore(homeDir);
                return List.of(
                        metric("total_bytes", MetricType.BYTES, "Size of the file store", store.getTotalSpace()),
                        metric("free_bytes", MetricType.BYTES, "Unallocated space of the file store", store.getUnallocatedSpace()),
                        metric("usable_bytes", MetricType.BYTES, "Space this JVM can use", store.getUsableSpace()));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the file store of " + homeDir, e);
            }
        }
    }
}
