package com.garnorio.scan.api;

import com.garnorio.core.version.Version;
import com.google.common.base.MoreObjects;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents an entity of the "scan" type.
 */
public class ScanView {

    private Version                  scannerVersion;

    private Version                  signatureVersion;

    private UUID                     id;

    private String                   name;

    private String                   hostName;

    private String                   ownerEntityKeyToken;

    private DateTime                 lastModifiedOn;

    private DateTime                 createdOn;

    /**
     * Boxed so an unset time stays null, unlike the primitive counters and times below, which
     * default to 0.
     */
    private Long                     timeToScan;

    private String                   baseDir;

    private UUID                     createdByUserId;

    private String                   createdByUserName;

    /**
     * Starts as UNSTARTED only for the no-argument constructor; the full constructor overwrites it
     * with its argument, even when that is null.
     */
    private Status                   status                         = Status.UNSTARTED;

    private String                   statusMessage;


    /**
     * Starts empty rather than null, and the setter maps a null argument to empty, so the setter
     * never stores a null here.
     */
    private Optional<Long>           deepSystemSize                 = Optional.empty();

    /**
     * The primitive counts default to 0, so an unset count and a real zero look the same.
     */
    private long                     matchCount;

    private long                     numDirs;

    private long                     numNonDirFiles;

    private String                   scanSourceType;

    private String                   scanSourceId;

    private long                     scanTime;

    private long                     timeLastModified;

    private long                     timeToPersistMs;

    /**
     * Initializes a new Scan View object.
     */
    public ScanView() {
    }

    /**
     * Initializes a new Scan View with the included parameters. The creation time is set to the current UTC time.
     *
     * @param scanner
     *            the version of the scanner performing the scan
     * @param signatureDB
     *            the version of the signature DB used to perform the scan
     * @param name
     * @param host
     * @param cpeToken
     * @param baseDir
     *            the base directory of the scan
     * @param status
     *            status of the scan
     * @param statusMessage
     */
    public ScanView(final Version scanner, final Version signatureDB, final String name, final String host, final String cpeToken, final String baseDir, final Status status, final String statusMessage) {
        this.scannerVersion = scanner;
        this.signatureVersion = signatureDB;
        this.name = name;
        this.hostName = host;
        // The cpeToken argument is stored as the owner entity key token.
        this.ownerEntityKeyToken = cpeToken;
        this.baseDir = baseDir;
        // Only the full constructors stamp the creation time, in UTC; the no-argument constructor
        // leaves createdOn null. Neither constructor sets id.
        this.createdOn = DateTime.now(DateTimeZone.UTC);
        this.status = status;
        this.statusMessage = statusMessage;
    }

    /**
     * Variation on the main constructor in which the base directory is specified as a URI instead of a string.
     */
    public ScanView(final Version scanner, final Version signatureDB, final String name, final String host, final String cpeToken, final URI baseDir, final Status status, final String statusMessage) {
        this(scanner, signatureDB, name, host, cpeToken, baseDir != null ? baseDir.getPath() : null, status, statusMessage);
    }

    /**
     * A fixed type code that no setter can change.
     */
    public String getEntityType() {
        return "SN";
    }

    /**
     * @return the id
     */
    public UUID getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final UUID id) {
        this.id = id;
    }

    /**
     * @return the scannerVersion
     */
    public Version getScannerVersion() {
        return scannerVersion;
    }

    /**
     * @return the signatureVersion
     */
    public Version getSignatureVersion() {
        return signatureVersion;
    }

    /**
     * @param scannerVersion
     *            the scannerVersion to set
     */
    public void setScannerVersion(final Version scannerVersion) {
        this.scannerVersion = scannerVersion;
    }

    /**
     * @param signatureVersion
     *            the signatureVersion to set
     */
    public void setSignatureVersion(final Version signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    /**
     * @return the ownerEntityKeyToken
     */
    public String getOwnerEntityKeyToken() {
        return ownerEntityKeyToken;
    }

    /**
     * @param ownerEntityKeyToken
     *            the ownerEntityKeyToken to set
     */
    public void setOwnerEntityKeyToken(final String ownerEntityKeyToken) {
        this.ownerEntityKeyToken = ownerEntityKeyToken;
    }

    /**
     * @return the timeToScan
     */
    public Long getTimeToScan() {
        return timeToScan;
    }

    /**
     * @param timeToScan
     *            the timeToScan to set
     */
    public void setTimeToScan(final Long timeToScan) {
        this.timeToScan = timeToScan;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @param hostName
     *            the hostName to set
     */
    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    /**
     * @return the ownerEntityKeyToken
     */
    public String ownerEntityKeyToken() {
        return ownerEntityKeyToken;
    }

    /**
     * @param ownerEntityKeyToken
     *            the ownerEntityKeyToken to set
     */
    public void ownerEntityKeyToken(final String ownerEntityKeyToken) {
        this.ownerEntityKeyToken = ownerEntityKeyToken;
    }

    /**
     * @return the baseDir
     */
    public String getBaseDir() {
        return baseDir;
    }

    /**
     * @param baseDir
     *            the baseDir to set
     */
    public void setBaseDir(final String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * @return the lastModifiedOn
     */
    public DateTime getLastModifiedOn() {
        return lastModifiedOn;
    }

    /**
     * @param lastModifiedOn
     *            the lastModifiedOn to set
     */
    public void setLastModifiedOn(final DateTime lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    /**
     * @return the createdOn
     */
    public DateTime getCreatedOn() {
        return createdOn;
    }

    /**
     * @param createdOn
     *            the createdOn to set
     */
    public void setCreatedOn(final DateTime createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * @return the createdByUserId
     */
    public UUID getCreatedByUserId() {
        return createdByUserId;
    }

    /**
     * Returns the username of the user that created this Scan View.
     *
     * @return the username of the user that created this Scan View.
     */
    public String getCreatedByUserName() {
        return createdByUserName;
    }

    /**
     * Sets the username of the user that created this Scan View.
     *
     * @param createdByUserName
     *            the createdByUserName to set
     */
    public void setCreatedByUserName(final String createdByUserName) {
        this.createdByUserName = createdByUserName;
    }

    /**
     * @param createdByUserId
     *            the createdByUserId to set
     */
    public void setCreatedByUserId(final UUID createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(final Status status) {
        this.status = status;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @param statusMessage
     *            the statusMessage to set
     */
    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return the deepSystemSize
     */
    public Optional<Long> getDeepSystemSize() {
        return deepSystemSize;
    }

    /**
     * @param deepSystemSize
     *            the deepSystemSize to set
     */
    public void setDeepSystemSize(final Long deepSystemSize) {
        // A null argument becomes Optional.empty(), so callers can clear the size by passing null.
        this.deepSystemSize = Optional.ofNullable(deepSystemSize);
    }

    /**
     * @return the matchCount A count of matches.
     */
    public long getMatchCount() {
        return matchCount;
    }

    /**
     * Sets the match count.
     *
     * @param matchCount
     *            A count of matches.
     */
    public void setMatchCount(final long matchCount) {
        this.matchCount = matchCount;
    }

    public long getNumDirs() {
        return numDirs;
    }

    public void setNumDirs(final long numDirs) {
        this.numDirs = numDirs;
    }

    public long getNumNonDirFiles() {
        return numNonDirFiles;
    }

    public void setNumNonDirFiles(final long numNonDirFiles) {
        this.numNonDirFiles = numNonDirFiles;
    }

    public String getScanSourceType() {
        return scanSourceType;
    }

    public String getScanSourceId() {
        return scanSourceId;
    }

    /**
     * @return the scanTime
     */
    public long getScanTime() {
        return scanTime;
    }

    /**
     * @return the timeLastModified
     */
    public long getTimeLastModified() {
        return timeLastModified;
    }

    /**
     * @return the timeToPersistMs
     */
    public long getTimeToPersistMs() {
        return timeToPersistMs;
    }

    /**
     * @param scanSourceType
     *            the scanSourceType to set
     */
    public void setScanSourceType(final String scanSourceType) {
        this.scanSourceType = scanSourceType;
    }

    /**
     * @param scanSourceId
     *            the scanSourceId to set
     */
    public void setScanSourceId(final String scanSourceId) {
        this.scanSourceId = scanSourceId;
    }

    /**
     * @param scanTime
     *            the scanTime to set
     */
    public void setScanTime(final long scanTime) {
        this.scanTime = scanTime;
    }

    /**
     * @param timeLastModified
     *            the timeLastModified to set
     */
    public void setTimeLastModified(final long timeLastModified) {
        this.timeLastModified = timeLastModified;
    }

    /**
     * @param timeToPersistMs
     *            the timeToPersistMs to set
     */
    public void setTimeToPersistMs(final long timeToPersistMs) {
        this.timeToPersistMs = timeToPersistMs;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // omitNullValues drops only null references. The primitive counters and times always
        // print, even at 0, and deepSystemSize prints as an Optional, including when it is empty.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", id)
                .add("scannerVersion", scannerVersion)
                .add("signatureVersion", signatureVersion)
                .add("name", name)
                .add("hostName", hostName)
                .add("ownerEntityKeyToken", ownerEntityKeyToken)
                .add("baseDir", baseDir)
                .add("createdOn", createdOn)
                .add("lastModifiedOn", lastModifiedOn)
                .add("timeToScan", timeToScan)
                .add("createdByUserId", createdByUserId)
                .add("matchCount", matchCount)
                .add("numDirs", numDirs)
                .add("numNonDirFiles", numNonDirFiles)
                .add("status", status)
                .add("statusMessage", statusMessage)
                .add("deepSystemSize", deepSystemSize)
                .add("scanSourceType", scanSourceType)
                .add("scanSourceId", scanSourceId)
                .add("timeLastModified", timeLastModified)
                .add("timeToPersistMs", timeToPersistMs)
                .add("scanTime", scanTime)
                .toString();
    }
}
