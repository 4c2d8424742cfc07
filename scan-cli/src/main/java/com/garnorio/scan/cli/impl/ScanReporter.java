/*
 * Writes a scan run's outputs to disk under three configurable roots: formatted result logs, JSON
 * scan summaries, JSON scan containers and streamed jsonld data. Every target path comes from
 * resultFile, which joins a root, a fixed subdirectory (log, status or data) and a name built from
 * the host, the last segment of the container's base directory and its creation time, so one
 * container's files share a base name. Each root must be set, by constructor or setter, before the
 * matching write is called. Reading scans and data back is passed on to ScanApiUtil.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanReporter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Turns a ScanExecResult into the text that reportResultLog writes; only the third constructor
     * lets a caller supply its own.
     */
    private final ResultFormatter resultFormatter;

    private String dataRootDir = null;

    private String statusRootDir = null;

    private String logRootDir = null;

    private final ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

    public ScanReporter() {
        resultFormatter = new ResultFormatter();
    }

    public ScanReporter(String dataRootDir, String statusRootDir, String logDir) {
        resultFormatter = new ResultFormatter();
        logRootDir = logDir;
        this.dataRootDir = dataRootDir;
        this.statusRootDir = statusRootDir;
    }

    /**
     * Leaves statusRootDir null, so setStatusRootDir must be called before reportResultStatus can
     * place status files.
     */
    public ScanReporter(ResultFormatter resultFormatter, String dataRootDir,
            String logRootDir) {
        this.resultFormatter = resultFormatter;
        this.dataRootDir = dataRootDir;
        this.logRootDir = logRootDir;
    }

    /**
     * @return the dataRootDir
     */
    public String getDataRootDir() {
        return dataRootDir;
    }

    /**
     * @param rootDirOverride
     *            the dataRootDir to set
     */
    public void setDataRootDir(String rootDirOverride) {
        dataRootDir = rootDirOverride;
    }

    /**
     * @return the statusRootDir
     */
    public String getStatusRootDir() {
        return statusRootDir;
    }

    /**
     * @param rootDirOverride
     *            the statusRootDir to set
     */
    public void setStatusRootDir(String rootDirOverride) {
        statusRootDir = rootDirOverride;
    }

    /**
     * @return the logRootDir
     */
    public String getLogRootDir() {
        return logRootDir;
    }

    /**
     * @param logRootDir
     *            the logRootDir to set
     */
    public void setLogRootDir(String logRootDir) {
        this.logRootDir = logRootDir;
    }

    public void reportResultLog(List<ScanExecResult> resultList)
            throws IOException {
        for (final ScanExecResult result : resultList) {
            reportResultLog(result);
        }
    }

    /**
     * Skips results without a container, since the file name is derived from it. A failure to open
     * or write the file is logged and not rethrown, so one bad result does not stop the list
     * overload. Errors in preparing the directory are raised by logFile before the try, so they
     * still propagate. Try-with-resources closes the writer, which flushes the formatted text.
     */
    public void reportResultLog(ScanExecResult result) throws IOException {
        if (result.getScanContainer() == null) {
            return;
        }

        File file = logFile(result.getScanContainer());
        logger.info("Logging to file: {}", file);
        System.out.println("Logging to file: " + file);

        try (final PrintWriter writer = new PrintWriter(file, Charset
                .defaultCharset().name())) {

            writer.write(resultFormatter.format(result));
        } catch (IOException x) {
            logger.error("reportResultLog: IOException: {}", x.getMessage());
        }
    }

    /**
     * Writes one status file per result and discards the returned paths; results lacking a
     * container or summary are skipped.
     */
    public void reportResultStatus(List<ScanExecResult> resultList)
            throws URISyntaxException, IOException {
        for (final ScanExecResult result : resultList) {
            reportResultStatus(result);
        }
    }

    /**
     * Serializes only the summary, not the whole result, with the shared configured ObjectMapper,
     * replacing any file of the same name. Returns null when there is nothing to write, otherwise
     * the path written.
     */
    public String reportResultStatus(ScanExecResult result)
            throws URISyntaxException, IOException {
        if (result.getScanContainer() == null || result.getScanSummary() == null) {
            return null;
        }

        File statusFile = statusFile(result);
        logger.info("Persist ScanSummary to file...");
        objectMapper.writeValue(statusFile, result.getScanSummary());
        logger.info("Persisted status: {}", statusFile);
        return statusFile.getPath();
    }

    public String persistScanContainer(ScanContainerView ce)
            throws URISyntaxException, IOException {
        File reportFile = dataFile(ce);
        logger.info("Persist ScanContainer to file...");
        objectMapper.writeValue(reportFile, ce);
        logger.info("Persisted result: {}", reportFile);
        return reportFile.getPath();
    }

    /**
     * Copies the stream into a .jsonld file beside the container's .json data file. Guava's
     * writeFrom does not close the input, so the caller still owns in.
     */
    public String persistBdio(ScanContainerView ce, InputStream in) throws IOException {

        File bdioFile = bdioFile(ce);
        Files.asByteSink(bdioFile).writeFrom(in);
        return bdioFile.getPath();

    }

    private File logFile(ScanContainerView ce) throws IOException {
        return resultFile(ce, "log", "log", logRootDir);
    }

    private File dataFile(ScanContainerView ce) throws IOException {
        return resultFile(ce, "data", "json", dataRootDir);
    }

    private File bdioFile(ScanContainerView ce) throws IOException {
        return resultFile(ce, "data", "jsonld", dataRootDir);
    }

    private File statusFile(ScanExecResult result) throws IOException {
        return resultFile(result.getScanContainer(), "status", "json",
                statusRootDir);
    }

    private File resultFile(ScanContainerView ce, String subDirectory,
            String ext, String rootDir) throws IOException {
        // Example: base dir /work/app on host h gives h-app-<time>, and with ext json under root r
        // the path is r/data/h-app-<time>.json, with the colons removed from the time. A container
        // with no creation time gets the current time, so two calls for it can give different
        // names.
        String reportFile = ScanUtil.generatedScanName(ce.getBaseDir()) + "-"
                + (ce.getCreatedOn() == null ? new DateTime() : ce.getCreatedOn());
        // Colons from the time text are not valid in Windows file names.
        reportFile = reportFile.replaceAll(":", ""); // Remove colons from the file name
        String reportDir = createDataOutputDir(subDirectory, rootDir);
        File file = new File(reportDir + File.separator + reportFile + "." + ext);
        logger.info("Creating data output file: {}",
                reportDir + File.separator + reportFile + "." + ext);
        return file;
    }

    /**
     * Canonicalizing resolves a relative root against the working directory, so the logged and
     * returned path is absolute.
     */
    private String createDataOutputDir(String name, String rootDir)
            throws IOException, ScanCliException {
        File root = new File(FilenameUtils.separatorsToSystem(rootDir))
                .getCanonicalFile();
        File dir = new File(root, name);
        // Its boolean is only logged; the existence check below decides success.
        boolean createResult = dir.mkdirs();
        logger.debug("Creating output directory for new scan file: - rootDir:'{}' - new directory, {}: ? result={}",
                rootDir, dir.getPath(), createResult);

        if (!dir.exists()) {
            // If it already existed,then it is fine...
            // OR - If it didn't exist, and was created, then it is fine...
            // OR - If it didn't exist, and was not created, throw Exception.
            logger.error("Check permissions. Unable to create data output directory: " + dir);
            throw ScanCliException.cannotCreateOutputDirectory(dir);
        }
        return dir.getPath();
    }

    public ScanContainerView getScanFromFile(String fileName) throws IOException {
        return ScanApiUtil.getScanFromFile(fileName);
    }

    /**
     * May return null, as the annotation declares, so callers must check before reading.
     */
    @Nullable
    public InputStream getBomFromFile(String fileName) throws IOException {
        return ScanApiUtil.getBomFromFile(fileName);
    }

}
