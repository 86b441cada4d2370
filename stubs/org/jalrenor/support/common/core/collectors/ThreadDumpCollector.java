/*
 * Stand-in for the support-bundle library's thread dump collector: writes count dumps of this JVM's
 * threads, interval milliseconds apart, to thread_dump_<n>.txt in the output folder.
 */
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.ThreadDumpConfiguration;

@Slf4j
public class ThreadDumpCollector {

    /**
     * Failures are logged, not thrown. An interrupt stops the remaining dumps.
     */
    public void collect(ThreadDumpConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        for (int i = 1; i <= configuration.count(); i++) {
            try {
                Files.writeString(outputFolder.toPath().resolve("thread_dump_" + i + ".txt"), threadDump());
                if (i < configuration.count()) {
                    Thread.sleep(configuration.interval());
                }
            } catch (IOException e) {
                log.warn("Unable to write thread dump {}", i, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String threadDump() {
        var sb = new StringBuilder(ZonedDateTime.now().toString()).append('\n')
                .append("Full thread dump ").append(System.getProperty("java.vm.name"))
                .append(" (").append(System.getProperty("java.vm.version")).append("):\n\n");
        // ThreadInfo.toString() cuts stacks at 8 frames, so the whole stack is written here.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            sb.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId())
                    .append(info.isDaemon() ? " daemon" : "").append(" prio=").append(info.getPriority())
                    .append("\n   java.lang.Thread.State: ").append(info.getThreadState()).append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            for (int depth = 0; depth < stack.length; depth++) {
                sb.append("\tat ").append(stack[depth]).append('\n');
                if (depth == 0 && info.getLockInfo() != null) {
                    sb.append("\t- waiting on ").append(info.getLockInfo()).append('\n');
                }
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    if (monitor.getLockedStackDepth() == depth) {
                        sb.append("\t- locked ").append(monitor).append('\n');
                    }
                }
            }
            for (LockInfo lock : info.getLockedSynchronizers()) {
                sb.append("\t- locked synchronizer ").append(lock).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
