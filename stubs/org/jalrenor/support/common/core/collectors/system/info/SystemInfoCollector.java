/*
 * Stand-in for the support-bundle library's system info collector: writes facts about this JVM and
 * its host, one "key: value" line each, to system_info.txt in the output folder.
 */
package org.jalrenor.support.common.core.collectors.system.info;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.SystemInfoConfiguration;

@Slf4j
public class SystemInfoCollector {

    /**
     * Failures are logged, not thrown.
     */
    public void collect(SystemInfoConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        var runtime = Runtime.getRuntime();
        var runtimeBean = ManagementFactory.getRuntimeMXBean();
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("collected", Instant.now());
        facts.put("host.name", hostName());
        facts.put("os.name", System.getProperty("os.name"));
        facts.put("os.version", System.getProperty("os.version"));
        facts.put("os.arch", System.getProperty("os.arch"));
        facts.put("os.available.processors", runtime.availableProcessors());
        facts.put("os.load.average", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        facts.put("java.version", System.getProperty("java.version"));
        facts.put("java.vendor", System.getProperty("java.vendor"));
        facts.put("java.vm.name", runtimeBean.getVmName() + " " + runtimeBean.getVmVersion());
        facts.put("java.home", System.getProperty("java.home"));
        facts.put("jvm.start.time", Instant.ofEpochMilli(runtimeBean.getStartTime()));
        facts.put("jvm.uptime.ms", runtimeBean.getUptime());
        facts.put("jvm.heap.max.bytes", runtime.maxMemory());
        facts.put("jvm.heap.total.bytes", runtime.totalMemory());
        facts.put("jvm.heap.free.bytes", runtime.freeMemory());
        facts.put("jvm.threads", ManagementFactory.getThreadMXBean().getThreadCount());
        facts.put("timezone", ZoneId.systemDefault());
        facts.put("file.encoding", System.getProperty("file.encoding"));
        facts.put("disk.total.bytes", outputFolder.getTotalSpace());
        facts.put("disk.usable.bytes", outputFolder.getUsableSpace());
        var sb = new StringBuilder();
        facts.forEach((key, value) -> sb.append(key).append(": ").append(value).append('\n'));
        try {
            Files.writeString(outputFolder.toPath().resolve("system_info.txt"), sb);
        } catch (IOException e) {
            log.warn("Unable to write system info", e);
        }
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "unknown";
        }
    }
}
