/*
 * Stand-in for the support-bundle library's log collector: copies the files of getLogsDirectory()
 * that the FilesMatcher accepts into the output folder, scrubbing IP addresses and user names when
 * asked (".gz" files are unpacked, scrubbed and packed again).
 */
package org.jalrenor.support.common.core.collectors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

@Slf4j
public abstract class LogsCollector {

    private static final Pattern IPV4 = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    // "user":"bob", "username": "bob", user=bob, user_name: bob (keys in any case).
    private static final Pattern USER_NAME = Pattern.compile("(?i)(\\b(?:user|username|user_name)\"?\\s*[=:]\\s*\"?)[^\\s\",;}]+");

    private FilesMatcher filesMatcher = new DefaultFilesMatcher();

    protected abstract File getLogsDirectory();

    public void setFilesMatcher(FilesMatcher filesMatcher) {
        this.filesMatcher = filesMatcher;
    }

    /**
     * Failures are logged, not thrown: a file that can't be copied is left out of the bundle.
     */
    public void collect(SystemLogsConfiguration configuration, File outputFolder) {
        if (!configuration.enabled()) {
            return;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(getLogsDirectory().toPath())) {
            files = list.filter(Files::isRegularFile).filter(f -> filesMatcher.isMatch(f, configuration)).toList();
        } catch (IOException e) {
            log.warn("Unable to list log directory {}", getLogsDirectory(), e);
            return;
        }
        for (Path file : files) {
            Path target = outputFolder.toPath().resolve(file.getFileName());
            try {
                if (configuration.scrubIps() || configuration.scrubUserNames()) {
                    copyScrubbed(file, target, configuration);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            } catch (IOException e) {
                log.warn("Unable to collect log file {}", file, e);
            }
        }
        log.debug("Collected {} log files", files.size());
    }

    private static void copyScrubbed(Path source, Path target, SystemLogsConfiguration configuration) throws IOException {
        boolean gzip = source.getFileName().toString().endsWith(".gz");
        try (InputStream rawIn = Files.newInputStream(source);
                InputStream in = gzip ? new GZIPInputStream(rawIn) : rawIn;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                OutputStream rawOut = Files.newOutputStream(target);
                OutputStream out = gzip ? new GZIPOutputStream(rawOut) : rawOut;
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (configuration.scrubIps()) {
                    line = IPV4.matcher(line).replaceAll("x.x.x.x");
                }
                if (configuration.scrubUserNames()) {
                    line = USER_NAME.matcher(line).replaceAll("$1*****");
                }
                writer.write(line);
                writer.newLine();
            }
        }
    }
}
