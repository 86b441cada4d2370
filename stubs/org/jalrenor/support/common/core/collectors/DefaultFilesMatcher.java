/*
 * Stand-in for the support-bundle library's default file filter: accepts a file last modified within
 * the configured dates, compared as whole days in the JVM default zone, so the end date is included.
 */
package org.jalrenor.support.common.core.collectors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

public class DefaultFilesMatcher implements FilesMatcher {

    @Override
    public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
        try {
            LocalDate modified = LocalDate.ofInstant(Files.getLastModifiedTime(filePath).toInstant(), ZoneId.systemDefault());
            return !modified.isBefore(toDay(configuration.startDate())) && !modified.isAfter(toDay(configuration.endDate()));
        } catch (IOException e) {
            // A file that vanished or can't be read is skipped.
            return false;
        }
    }

    private static LocalDate toDay(Date date) {
        return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
