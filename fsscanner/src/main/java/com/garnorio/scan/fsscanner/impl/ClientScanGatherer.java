package com.garnorio.scan.fsscanner.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.core.version.CurrentVersion;
import com.garnorio.core.version.Version;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientScanGatherer {

    /**
     * Signature white list for both MD5 and SHA1 when no usable list is given.
     */
    private static final String[] DEFAULT_HASH_WHITE_LIST = new String[] { "apklib", "bin", "dll", "exe", "o", "so" };

    /**
     * Signature white list for clean SHA1 when no usable list is given.
     */
    private static final String[] DEFAULT_CLEAN_HASH_WHITE_LIST = new String[] { "js", "c", "h", "c++", "cc", "cpp",
            "cxx", "hh", "hpp", "hxx", "h++", "cs", "idl", "rc" };

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Version scannerVersion = CurrentVersion.version(ClientScanGatherer.class);

    private final String[] hashWhiteList;

    private final String[] cleanHashWhiteList;

    private final boolean collectMd5;

    private final boolean collectSha1;

    private final boolean collectCleanSha1;

    private final boolean collectFileDates;

    /**
     * Replaced by each read(baseDir, ...) call, and the error path logs and wraps whatever this
     * holds, so concurrent reads on one instance see each other's value.
     */
    private ScanView scan;

    private Optional<String> name;

    private Optional<String> project;

    private Optional<String> release;

    @Nullable
    private PathMatcher filter;

    @Nullable
    private BdioCallback bdioCallback;

    /**
     * Use {@link ClientScanGatherer#getBuilder()}.build().
     */
    private ClientScanGatherer(boolean collectMd5, boolean collectSha1, boolean collectCleanSha1,
            boolean collectFileDates, String[] hashWhiteList, String[] cleanHashWhiteList, Optional<String> name,
            Optional<String> project, Optional<String> release) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectCleanSha1 = collectCleanSha1;
        this.collectFileDates = collectFileDates;
        // Null is rejected here and in every setter; pass Optional.empty() to leave a value unset.
        this.name = Preconditions.checkNotNull(name);
        this.project = Preconditions.checkNotNull(project);
        this.release = Preconditions.checkNotNull(release);
        // An absent or empty list (an unset property), or one blank entry, gives the defaults;
        // valid entries in the same list are not kept.
        if (ArrayUtils.isEmpty(hashWhiteList) || StringUtils.isAnyBlank(hashWhiteList)) {
            this.hashWhiteList = DEFAULT_HASH_WHITE_LIST;
        } else {
            this.hashWhiteList = hashWhiteList;
        }
        // Same rule as the hash list: one blank entry swaps in all the defaults.
        if (ArrayUtils.isEmpty(cleanHashWhiteList) || StringUtils.isAnyBlank(cleanHashWhiteList)) {
            this.cleanHashWhiteList = DEFAULT_CLEAN_HASH_WHITE_LIST;
        } else {
            this.cleanHashWhiteList = cleanHashWhiteList;
        }
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Unset flags default to false, and name, project and release default to Optional.empty().
     */
    public static class Builder {
        private String[] hashWhiteList;

        private String[] cleanHashWhiteList;

        private boolean collectMd5;

        private boolean collectSha1;

        private boolean collectCleanSha1;

        private boolean collectFileDates;

        private Optional<String> name = Optional.empty();

        private Optional<String> project = Optional.empty();

        private Optional<String> release = Optional.empty();

        public Builder hashWhiteList(String[] hashWhiteList) {
            this.hashWhiteList = hashWhiteList;
            return this;
        }

        public Builder cleanHashWhiteList(String[] cleanHashWhiteList) {
            this.cleanHashWhiteList = cleanHashWhiteList;
            return this;
        }

        public Builder collectMd5(boolean collectMd5) {
            this.collectMd5 = collectMd5;
            return this;
        }

        public Builder collectSha1(boolean collectSha1) {
            this.collectSha1 = collectSha1;
            return this;
        }

        public Builder collectCleanSha1(boolean collectCleanSha1) {
            this.collectCleanSha1 = collectCleanSha1;
            return this;
        }

        public Builder collectFileDates(boolean collectFileDates) {
            this.collectFileDates = collectFileDates;
            return this;
        }

        public Builder name(Optional<String> name) {
            this.name = Preconditions.checkNotNull(name);
            return this;
        }

        public Builder project(Optional<String> project) {
            this.project = Preconditions.checkNotNull(project);
            return this;
        }

        public Builder release(Optional<String> release) {
            this.release = Preconditions.checkNotNull(release);
            return this;
        }

        public ClientScanGatherer build() {
            return new ClientScanGatherer(collectMd5, collectSha1, collectCleanSha1, collectFileDates, hashWhiteList,
                    cleanHashWhiteList, name, project, release);
        }
    }

    /**
     * Read a scan.
     *
     * @param baseDir
     *            The path to scan
     * @param ownerEntityKeyToken
     *            An arbitrary identifier that identifies who created this request
     * @return The scan read
     * @throws GarnoRioException
     *             If the scan could not be read
     */
    public ScanContainerView read(String baseDir, String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Read a scan where you can optionally override the scan version.
     *
     * @param baseDir
     *            The path to scan
     * @param ownerEntityKeyToken
     *            An arbitrary identifier that identifies who created this request
     * @param scanContainerVersion
     *            The version to attach to the generated scan
     * @return The scan read
     * @throws GarnoRioException
     *             If the scan could not be read
     */
    @VisibleForTesting
    public ScanContainerView read(String baseDir, String ownerEntityKeyToken, Version scanContainerVersion)
            throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    /**
     * Read a scan where you can optionally override the hostname.
     *
     * @param baseDir
     *            The path to scan
     * @param hostName
     *            The host name to assign the scan
     * @param ownerEntityKeyToken
     *            An arbitrary identifier that identifies who created this request
     * @return The scan read
     * @throws GarnoRioException
     *             If the scan could not be read
     */
    public ScanContainerView read(String baseDir, String hostName, String ownerEntityKeyToken)
            throws GarnoRioException {
        return read(baseDir, hostName, ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Read a scan where you can optionally override the scan version and hostname.
     *
     * @param baseDir
     *            The path to scan
     * @param hostName
     *            The host name to assign the scan
     * @param ownerEntityKeyToken
     *            An arbitrary identifier that identifies who created this request
     * @param scanContainerVersion
     *            The version to attach to the generated scan
     * @return The scan read
     * @throws GarnoRioException
     *             If the scan could not be read
     */
    @VisibleForTesting
    public ScanContainerView read(String baseDir, String hostName, String ownerEntityKeyToken,
            Version scanContainerVersion) throws GarnoRioException {
        // Failures inside the try never propagate; they come back as a container carrying a
        // ScanProblem and empty node lists.
        ScanContainerView theAnswer = null;
        long startTime = System.currentTimeMillis();
        logger.debug(
                "Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}, expected signatureVersion: {}",
                baseDir, System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion,
                getSignatureVersion());
        String path = StringUtils.EMPTY;
        try {
            // An empty name reaches ScanView as null. If baseDir is not a valid URI, this throws
            // before assigning, so the error container uses the previous scan, or null before any
            // read.
            scan = new ScanView(scanContainerVersion, getSignatureVersion(), name.orElse(null), hostName,
                    ownerEntityKeyToken, new URI(baseDir), null, StringUtils.EMPTY);
            theAnswer = read(scan);
        } catch (Exception e) {
            logger.error("Unable to scan, scan: {} - Exception: {}", scan, e);
            ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            List<ScanProblem> scanNodeProblems = Lists.newArrayList();
            List<ScanNode> scanNodes = Lists.newArrayList();
            theAnswer = new ScanContainerView(scan, scanProblem, scanNodeProblems, scanNodes, project, release);
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            if (theAnswer != null) {
                // Rewraps either outcome with the elapsed milliseconds. Null only when something
                // escapes the catch block, which then propagates unwrapped.
                theAnswer = new ScanContainerView(theAnswer, duration, project, release);
            }
            // Integer division truncates, so 1999 ms logs as 1 second and anything under 1000 ms
            // logs as 0.
            logger.info("Total time: {} seconds to scan path: {}", (duration / 1000), path);
        }
        return theAnswer;
    }

    /**
     * A new engine is built for every read, so filter, callback and flag changes apply from the
     * next read on.
     */
    private ScanEngine createScanEngine() {
        ScanEngine scanEngine = ScanEngine.create();
        if (filter != null) {
            scanEngine.setFilter(filter);
        }

        // Declared component detection is only needed when a BDIO callback is present
        if (bdioCallback != null) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.RUBY_COMPONENTS);
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.NODEJS_COMPONENTS);
        }

        if (collectMd5) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.MD5);
            // MD5 and SHA1 share hashWhiteList; only clean SHA1 uses the separate list.
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_MD5, Arrays.asList(hashWhiteList));
        }
        if (collectSha1) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.SHA1);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_SHA1, Arrays.asList(hashWhiteList));
        }
        if (collectCleanSha1) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.CLEAN_SHA1);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_CLEAN_SHA1,
                    Arrays.asList(cleanHashWhiteList));
        }
        if (collectFileDates) {
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.LAST_MODIFIED_TIME);
            scanEngine.optionalScanData().add(ScanEngine.OptionalScanData.CREATION_TIME);
        }

        return scanEngine;
    }

    /**
     * Unlike read(baseDir, ...), this neither catches exceptions nor adds the duration, and it
     * does not update the scan field.
     */
    public ScanContainerView read(ScanView scan) {
        return createScanEngine().scan(scan, Optional.ofNullable(bdioCallback), name, project, release);
    }

    public String[] getHashWhiteList() {
        return hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return cleanHashWhiteList;
    }

    /**
     * Read from SignatureVersion on every call rather than cached at construction.
     */
    public Version getSignatureVersion() {
        return SignatureVersion.getCurrentSignatureVersion();
    }

    public Version getScanContainerVersion() {
        return scannerVersion;
    }

    public ClientScanGatherer getScan() {
        return null;
    }

    public Optional<String> getName() {
        return name;
    }

    public void setName(Optional<String> name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public Optional<String> getProject() {
        return project;
    }

    public void setProject(Optional<String> project) {
        this.project = Preconditions.checkNotNull(project);
    }

    public Optional<String> getRelease() {
        return release;
    }

    public void setRelease(Optional<String> release) {
        this.release = Preconditions.checkNotNull(release);
    }

    public void setFilter(@Nullable PathMatcher filter) {
        this.filter = filter;
    }

    public void setBdioCallback(@Nullable BdioCallback bdioCallback) {
        this.bdioCallback = bdioCallback;
    }
}
