/*
 * Stand-in for the scan server's storage, written from the scan client's calls: it keeps the scans, statuses and BOMs it
 * receives in memory and writes each of them as a JSON file under one folder (scans/, status/, bom/).
 */
package com.garnorio.scanserver;

import com.garnorio.core.app.api.ResourceLink;
import com.garnorio.core.app.api.ResourceMetadata;
import com.garnorio.core.version.Version;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

final class ScanStore {

    private final ObjectMapper mapper;

    private final Path scanDir;

    private final Path statusDir;

    private final Path bomDir;

    private final Map<UUID, ScanView> scans = new HashMap<>();

    private int bomCount;

    ScanStore(final ObjectMapper mapper, final Path dir) throws IOException {
        this.mapper = mapper;
        scanDir = Files.createDirectories(dir.resolve("scans"));
        statusDir = Files.createDirectories(dir.resolve("status"));
        bomDir = Files.createDirectories(dir.resolve("bom"));
        // Numbering goes on after the BOMs an earlier run left in the folder, so none is overwritten.
        try (Stream<Path> boms = Files.list(bomDir)) {
            bomCount = (int) boms.count();
        }
    }

    /**
     * Creates a scan with a new id from what the client sent; the scan starts unstarted, created and modified now.
     */
    synchronized ScanView create(final ScanContainerView container, final String user) throws IOException {
        ScanView scan = new ScanView();
        scan.setId(UUID.randomUUID());
        scan.setCreatedOn(DateTime.now(DateTimeZone.UTC));
        scan.setCreatedByUserName(user);
        scan.setCreatedByUserId(UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)));
        store(scan, container);
        scans.put(scan.getId(), scan);
        return scan;
    }

    /**
     * Replaces the stored container (and so the nodes) of a known scan; null for an unknown one.
     */
    synchronized ScanView update(final UUID id, final ScanContainerView container) throws IOException {
        ScanView scan = scans.get(id);
        if (scan != null) {
            store(scan, container);
        }
        return scan;
    }

    synchronized ScanView updateStatus(final UUID id, final ScanStatus status) throws IOException {
        ScanView scan = scans.get(id);
        if (scan == null) {
            return null;
        }
        status.setId(id);
        if (status.getStatus() != null) {
            scan.setStatus(status.getStatus());
        }
        scan.setStatusMessage(status.getStatusMessage());
        if (status.getNumDirs() != null) {
            scan.setNumDirs(status.getNumDirs());
        }
        if (status.getNumNonDirFiles() != null) {
            scan.setNumNonDirFiles(status.getNumNonDirFiles());
        }
        if (status.getNumMatches() != null) {
            scan.setMatchCount(status.getNumMatches());
        }
        write(statusDir.resolve(id + ".json"), status);
        touch(scan);
        return scan;
    }

    synchronized ScanView get(final UUID id) {
        return scans.get(id);
    }

    /**
     * The summary of a known scan from its stored status; hrefs carry no context path, as ResourceLink says.
     */
    synchronized ScanSummaryView summary(final UUID id) {
        ScanView scan = scans.get(id);
        if (scan == null) {
            return null;
        }
        ResourceMetadata meta = new ResourceMetadata(Collections.singletonList("GET"), "/api/scan-summaries/" + id,
                Collections.singletonList(new ResourceLink("scan", "/api/v1/scans/" + id)));
        return new ScanSummaryView(scan.getStatus(), scan.getStatusMessage(), scan.getCreatedOn(), scan.getLastModifiedOn(), meta);
    }

    /**
     * The newest signature version among the scans received so far; the empty version before any scan carried one.
     */
    synchronized Version signatureVersion() {
        Version newest = Version.EMPTY_VERSION;
        for (ScanView scan : scans.values()) {
            if (scan.getSignatureVersion() != null && scan.getSignatureVersion().compareTo(newest) > 0) {
                newest = scan.getSignatureVersion();
            }
        }
        return newest;
    }

    /**
     * Keeps a BOM the client imported, as sent; returns its file.
     */
    synchronized Path importBom(final byte[] jsonLd) throws IOException {
        Path file = bomDir.resolve(++bomCount + ".jsonld");
        Files.write(file, jsonLd);
        return file;
    }

    private void store(final ScanView scan, final ScanContainerView container) throws IOException {
        long start = System.currentTimeMillis();
        container.setScanId(scan.getId());
        if (container.getScannerVersion() != null) {
            scan.setScannerVersion(container.getScannerVersion());
        }
        if (container.getSignatureVersion() != null) {
            scan.setSignatureVersion(container.getSignatureVersion());
        }
        if (container.getName() != null && container.getName().isPresent()) {
            scan.setName(container.getName().get());
        }
        if (container.getHostName() != null) {
            scan.setHostName(container.getHostName());
        }
        if (container.getOwnerEntityKeyToken() != null) {
            scan.setOwnerEntityKeyToken(container.getOwnerEntityKeyToken());
        }
        if (container.getBaseDir() != null) {
            scan.setBaseDir(container.getBaseDir());
        }
        if (container.getTimeToScan() != null) {
            scan.setTimeToScan(container.getTimeToScan());
        }
        long dirs = 0;
        long files = 0;
        for (ScanNode node : container.getScanNodeList()) {
            if (node.getType() == NodeType.DIRECTORY) {
                dirs++;
            } else if (node.getType() == NodeType.FILE || node.getType() == NodeType.ARCHIVE) {
                files++;
            }
        }
        scan.setNumDirs(dirs);
        scan.setNumNonDirFiles(files);
        write(scanDir.resolve(scan.getId() + ".json"), container);
        touch(scan);
        scan.setTimeToPersistMs(System.currentTimeMillis() - start);
    }

    private void touch(final ScanView scan) {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        scan.setLastModifiedOn(now);
        scan.setTimeLastModified(now.getMillis());
    }

    private void write(final Path file, final Object value) throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), value);
    }
}
