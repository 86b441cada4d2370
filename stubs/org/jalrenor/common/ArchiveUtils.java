/*
 * Stand-in for the shared commons library: packs a directory tree into an archive file.
 */
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalrenor.common.archive.ArchiveType;

public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * Writes every file and folder under sourceDirectory into archiveFile. Entry names are relative
     * to sourceDirectory, prefixed with its own name when includeRootFolderName is true
     * ("b1/jfrt/..." for a source folder "b1"). ZIP is the one type there is.
     */
    public static void archive(File sourceDirectory, File archiveFile, boolean includeRootFolderName, ArchiveType type) throws IOException {
        Path source = sourceDirectory.toPath().toAbsolutePath().normalize();
        if (!Files.isDirectory(source)) {
            throw new IOException("Not a directory: " + source);
        }
        // Names are taken relative to the parent when the root folder is kept.
        Path base = includeRootFolderName ? source.getParent() : source;
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source)) {
            paths = walk.sorted().toList();
        }
        try (OutputStream out = Files.newOutputStream(archiveFile.toPath());
                ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path path : paths) {
                String name = base.relativize(path).toString().replace(File.separatorChar, '/');
                if (name.isEmpty()) {
                    // The source itself when its name is not kept.
                    continue;
                }
                if (Files.isDirectory(path)) {
                    // Folder entries keep empty folders in the archive.
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    ZipEntry entry = new ZipEntry(name);
                    entry.setTime(Files.getLastModifiedTime(path).toMillis());
                    zip.putNextEntry(entry);
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
    }
}
