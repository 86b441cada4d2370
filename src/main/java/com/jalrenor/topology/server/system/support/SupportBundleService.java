/*
 * Builds a support bundle on disk for one node and returns a stream over the resulting zip.
 * generateBundle first creates a staging directory under the work directory. It then runs the
 * system info, log and thread dump collectors into it, writes a node manifest, zips the bundle
 * root into <work_dir>/<bundle_id>.zip and removes the staging tree. Every path derived from a
 * caller-supplied id is normalized and checked to stay inside its base directory, failing with
 * SupportBundleParametersException otherwise. delete removes the zip afterwards.
 */
package com.jalrenor.topology.server.system.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.topology.common.utils.IOUtils;
import com.jalrenor.topology.environment.ConfigurationProvider;
import com.jalrenor.topology.server.config.TopologyServiceIdProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.jalrenor.support.common.core.collectors.ThreadDumpCollector;
import org.jalrenor.support.common.core.collectors.system.info.SystemInfoCollector;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SupportBundleService {

    private final ConfigurationProvider configurationProvider;
    private final TopologyServiceIdProvider serviceIdProvider;
    private final ObjectMapper objectMapper;

    // Lock to prevent concurrent bundle generation
    private final Object lock = new Object();

    public InputStream generateBundle(SupportBundleConfig bundleConfig, ServiceId artifactoryServiceId, String nodeId) throws IOException, SupportBundleParametersException {
        // Only one bundle is generated at a time per instance, and a second request blocks here
        // until the first has finished archiving. delete does not take this lock.
        synchronized (lock) {
            // Throws before any directory is created if the bundle id or node id escapes its base
            // directory.
            Path supportBundleWorkDir = createSupportBundleWorkDirectory(bundleConfig.getId(), artifactoryServiceId.getFormattedName(), nodeId);
            collect(bundleConfig, supportBundleWorkDir.toFile());

            // write manifest
            writeManifest(bundleConfig, nodeId, supportBundleWorkDir);

            // Archiving also deletes the staging tree under <work_dir>/<bundle_id>, leaving only
            // the zip behind the returned stream.
            Path archivePath = createSupportBundleArchive(bundleConfig.getId());
            return Files.newInputStream(archivePath);
        }
    }

    /**
     * Resolves the same checked zip path that archiving uses. A missing file is not an error, so
     * calling this after a failed generation simply does nothing.
     */
    public void delete(String bundleId) throws IOException, SupportBundleParametersException {
        Path localFile = getArchivePath(bundleId);
        if (Files.exists(localFile)) {
            Files.delete(localFile);
        }
    }

    private void collect(SupportBundleConfig bundleConfig, File outputFolder) {
        log.info("Starting collecting support bundle {}", bundleConfig.getId());

        // The collectors run in this order into the same folder, and each reads its own section of
        // the bundle parameters.
        collectSystemInfo(bundleConfig, outputFolder);
        collectLogs(bundleConfig, outputFolder);
        collectThreadDumps(bundleConfig, outputFolder);

        log.info("Finished collecting support bundle");
    }

    private void collectSystemInfo(SupportBundleConfig bundleInfo, File outputFolder) {
        var systemInfoCollector = new SystemInfoCollector();
        // The system flag from the parameters is passed as the collector's on/off switch.
        systemInfoCollector.collect(new SystemInfoConfiguration(bundleInfo.getParameters().isSystem()), outputFolder);
    }

    private void collectLogs(SupportBundleConfig bundleInfo, File outputFolder) {
        // Logs are read from the configured log directory, and only files with topology log names
        // are kept.
        File logsDir = configurationProvider.getTopologyFileSystemLayout().getLogDir().toFile();
        var collector = new TopologyLogsCollector(logsDir);
        var logs = bundleInfo.getParameters().getLogs();
        // Both dates become midnight at the start of that day in the JVM's default time zone. The
        // end bound is therefore the first instant of the end date, not its last.
        SystemLogsConfiguration systemLogsConfiguration = new SystemLogsConfiguration(
                logs.isInclude(),
                Date.from(logs.getStartDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                Date.from(logs.getEndDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                logs.isScrubIPs(),
                logs.isScrubUserNames()
        );
        collector.collect(systemLogsConfiguration, outputFolder);
    }

    private void collectThreadDumps(SupportBundleConfig bundleInfo, File outputFolder) {
        var threadDumpCollector = new ThreadDumpCollector();
        var threadDump = bundleInfo.getParameters().getThreadDump();
        // A count of zero disables thread dumps, and any other count enables them: count 3 gives
        // enabled=true, count 3 and the configured interval.
        var threadDumpConfiguration = new ThreadDumpConfiguration(threadDump.getCount() != 0, threadDump.getCount(),
                threadDump.getInterval());
        threadDumpCollector.collect(threadDumpConfiguration, outputFolder);
    }

    /**
     * Create a directory for the bundle under the following path: {@code <work_dir>/<bundle_id>/jfrt/<service_id>/<node_id>/topology}.
     */
    private Path createSupportBundleWorkDirectory(String bundleId, String artifactoryServiceId, String nodeId) throws IOException, SupportBundleParametersException {
        var basePath = getBundleRootDir(bundleId).resolve("jfrt").resolve(artifactoryServiceId);
        // normalize removes .. segments, so a node id like ../other resolves outside basePath and
        // is rejected by the startsWith check below.
        var nodeIdPath = basePath.resolve(nodeId).normalize();
        if (!nodeIdPath.startsWith(basePath)) {
            throw new SupportBundleParametersException("nodeId", nodeId);
        }
        // createDirectories creates every missing parent and succeeds if the path already exists.
        var workDir = nodeIdPath.resolve("topology");
        log.debug("Creating necessary directories for path: {}", workDir);
        Files.createDirectories(workDir);
        return workDir;
    }

    private Path getBundleRootDir(String bundleId) throws SupportBundleParametersException {
        var workDir = configurationProvider.getTopologyFileSystemLayout().getWorkDir();
        // Applies the same containment rule to the bundle id: ../etc normalizes to a sibling of
        // the work directory and is rejected.
        var bundleWorkDir = workDir.resolve(bundleId).normalize();
        if (!bundleWorkDir.startsWith(workDir)) {
            throw new SupportBundleParametersException("bundleId", bundleId);
        }
        return bundleWorkDir;
    }

    private Path getArchivePath(String bundleId) throws SupportBundleParametersException {
        var workDir = configurationProvider.getTopologyFileSystemLayout().getWorkDir();
        // Archiving and delete both use this path, so they target the same
        // <work_dir>/<bundle_id>.<zip extension> file. The containment check mirrors
        // getBundleRootDir.
        var zipPath = workDir.resolve(bundleId + "." + ArchiveType.ZIP.value()).normalize();
        if (!zipPath.startsWith(workDir)) {
            throw new SupportBundleParametersException("bundleId", bundleId);
        }
        return zipPath;
    }

    /**
     * Creates a zip archive for the bundle. The final archive path will be: {@code <work_dir>/<bundle_id>.zip}.
     *
     * @param bundleId The ID of the bundle to archive.
     * @return The path to the archive file.
     */
    private Path createSupportBundleArchive(String bundleId) throws SupportBundleParametersException, IOException {
        var archivePath = getArchivePath(bundleId);
        // The whole bundle root is archived, not just this node's topology folder, so the zip
        // keeps the jfrt/<service_id>/<node_id> structure.
        File sourceDirectory = getBundleRootDir(bundleId).toFile();

        IOException archiveFailure = null;
        try {
            // An archiving failure is rethrown once the staging directory is removed, so the
            // resource reports it as 500 and no partial or stale archive is returned.
            ArchiveUtils.archive(sourceDirectory, archivePath.toFile(), true, ArchiveType.ZIP);
        } catch (IOException e) {
            log.warn("Error while creating support bundle archive", e);
            archiveFailure = e;
        }
        // Clean up the directory used to create the archive
        try {
            // Deletion runs even after an archiving failure, and a deletion failure is only logged
            // so it cannot mask the archive error.
            IOUtils.deleteAll(Path.of(sourceDirectory.getAbsolutePath()));
        } catch (IOException e) {
            log.warn("Failed to delete directory: {}", sourceDirectory, e);
        }
        if (archiveFailure != null) {
            // Rethrown only after cleanup; generateBundle lets it propagate, and the resource maps
            // it to 500.
            throw archiveFailure;
        }

        return archivePath;
    }

    private void writeManifest(SupportBundleConfig bundleConfig, String nodeId, Path outputDir) throws IOException {
        NodeManifest nodeManifest = createNodeManifest(bundleConfig, nodeId);
        // Serialized with the injected ObjectMapper and written as node_manifest.json inside the
        // node's topology folder, replacing any existing file.
        String content = objectMapper.writeValueAsString(nodeManifest);
        Path manifestPath = outputDir.resolve("node_manifest.json");
        Files.writeString(manifestPath, content);
        log.info("Successfully wrote node manifest");
        log.debug("Node manifest {}", nodeManifest);
    }

    private NodeManifest createNodeManifest(SupportBundleConfig bundleInfo, String nodeId) {
        // Status is always SUCCESS because the manifest is written only after collection returned
        // without throwing. The version field joins version and revision with a slash: version V
        // and revision R give V/R.
        return NodeManifest.builder()
                .serviceType("jftpl")
                .microserviceName("topology")
                .microserviceVersion(configurationProvider.getVersion() + "/" + configurationProvider.getRevision())
                .serviceId(serviceIdProvider.getServiceId().getFormattedName())
                .nodeId(nodeId)
                .bundleInfo(NodeManifestBundleInfo.builder()
                        .id(bundleInfo.getId())
                        .name(bundleInfo.getName())
                        .description(bundleInfo.getDescription())
                        .created(bundleInfo.getCreated())
                        .status(BundleCreationStatus.SUCCESS.toString())
                        .build()
                )
                .build();
    }
}
