/*
 * Bundles one scan's metadata with its node list, its per-node problems and one scan-wide problem,
 * for transfer as JSON. Three constructors fill it: from a ScanView plus lists; by copying another
 * container with a new scan time, project and release; and from JSON properties. Both lists pass
 * through private setters that turn null into an empty list, so getFileCount and toString can call
 * size without a null check. Name, project and release are Optionals that the public setters wrap
 * from nullable strings.
 */
package com.garnorio.scan.api;

import com.garnorio.core.version.Version;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * contains one scan and associated problem string
 * 
 */
public class ScanContainerView {

	/**
	 * Metadata is copied only when scan is non-null; with a null scan those fields keep their
	 * initializers, so name, project and release stay empty even when project and release are
	 * passed. A null name on the ScanView becomes an empty Optional through ofNullable.
	 */
	public ScanContainerView(final ScanView scan, final ScanProblem globalProblem,
			final List<ScanProblem> scanProblemList, final List<ScanNode> scanNodeList,
			final Optional<String> project, final Optional<String> release) {
		super();
		if (scan != null) {
			this.scanId = scan.getId();
			this.createdOn = scan.getCreatedOn();
			this.timeToScan = scan.getTimeToScan();
			this.scannerVersion = scan.getScannerVersion();
			this.signatureVersion = scan.getSignatureVersion();
			this.hostName = scan.getHostName();
			this.ownerEntityKeyToken = scan.getOwnerEntityKeyToken();
			this.baseDir = scan.getBaseDir();
			this.name = Optional.ofNullable(scan.getName());
			this.project = project;
			this.release = release;
		}
		// Set outside the null check, so the problem and both lists are kept even without a scan.
		this.scanProblem = globalProblem;
		setScanProblemList(scanProblemList);
		setScanNodeList(scanNodeList);

	}

	/**
	 * alternate constructor to allow set of the new scantime
	 * 
	 * @param scanContainer
	 * @param scanTime
	 */
	public ScanContainerView(final ScanContainerView scanContainer, final long scanTime, final Optional<String> project,
			final Optional<String> release) {
		// Delegates to the JSON constructor and shares the source's list objects and fields; only
		// timeToScan, project and release take the new values.
		this(scanContainer.scanProblem, scanContainer.scanProblemList, scanContainer.scanNodeList,
				scanContainer.scannerVersion, scanContainer.signatureVersion, scanContainer.scanId,
				scanContainer.hostName, scanContainer.ownerEntityKeyToken, scanContainer.createdOn, scanTime,
				scanContainer.baseDir, scanContainer.name, project, release);
	}

	public ScanContainerView(@JsonProperty("scanProblem") final ScanProblem globalProblem,
			@JsonProperty("scanProblemList") final List<ScanProblem> scanProblemList,
			@JsonProperty("scanNodeList") final List<ScanNode> scanNodeList,
			@JsonProperty("scannerVersion") final Version scannerVersion,
			@JsonProperty("signatureVersion") final Version signatureVersion, @JsonProperty("scanId") final UUID scanId,
			@JsonProperty("hostName") final String hostName,
			@JsonProperty("ownerEntityKeyToken") final String ownerEntityKeyToken,
			@JsonProperty("createdOn") final DateTime createdOn, @JsonProperty("timeToScan") final Long timeToScan,
			@JsonProperty("baseDir") final String baseDir, @JsonProperty("name") final Optional<String> name,
			@JsonProperty("project") final Optional<String> project,
			@JsonProperty("release") final Optional<String> release) {
		super();

		this.scanProblem = globalProblem;
		this.scannerVersion = scannerVersion;
		this.signatureVersion = signatureVersion;
		this.scanId = scanId;
		this.hostName = hostName;
		this.ownerEntityKeyToken = ownerEntityKeyToken;
		this.createdOn = createdOn;
		this.timeToScan = timeToScan;
		this.baseDir = baseDir;
		this.name = name;
		this.project = project;
		this.release = release;

		setScanProblemList(scanProblemList);
		setScanNodeList(scanNodeList);

	}

	private Optional<String> name = Optional.empty();

	private UUID scanId;

	/**
	 * Scan-wide problem passed in as globalProblem; may be null, unlike the two lists.
	 */
	private ScanProblem scanProblem;

	/**
	 * Neither list is null after construction: the private setters swap null for an immutable
	 * empty list.
	 */
	private List<ScanProblem> scanProblemList;

	private List<ScanNode> scanNodeList;

	private Version scannerVersion;

	private Version signatureVersion;

	// scan information
	private String hostName; // hostname of machine that executed the scan

	private String ownerEntityKeyToken; // component entity id associate with
										// signatureScan

	private DateTime createdOn;

	/**
	 * time spent scanning
	 */
	private Long timeToScan;

	private String baseDir;

	/**
	 * ofNullable(null) is Optional.empty(), the same start value as name.
	 */
	private Optional<String> project = Optional.ofNullable(null);

	private Optional<String> release = Optional.ofNullable(null);

	public ScanProblem getScanProblem() {
		return scanProblem;
	}

	public List<ScanProblem> getScanProblemList() {
		return scanProblemList;
	}

	public List<ScanNode> getScanNodeList() {
		return scanNodeList;
	}

	public UUID getScanId() {
		return scanId;
	}

	public void setScanId(final UUID id) {
		this.scanId = id;
	}

	public DateTime getCreatedOn() {
		return createdOn;
	}

	public Long getTimeToScan() {
		return timeToScan;
	}

	public Version getScannerVersion() {
		return scannerVersion;
	}

	public Version getSignatureVersion() {
		return signatureVersion;
	}

	public String getHostName() {
		return hostName;
	}

	public String getOwnerEntityKeyToken() {
		return ownerEntityKeyToken;
	}

	public String getBaseDir() {
		return baseDir;
	}

	/**
	 * @return number of scan nodes
	 */
	@JsonIgnore
	public long getFileCount() {
		// Counts every node in the list, whatever its NodeType, so directories and archives count
		// too.
		return scanNodeList.size();
	}

	/**
	 * For user retrieval/display purposes. Scan Service uses more durable
	 * {@link ScanContainerView#scanId}
	 * 
	 * @return assigned name of scan. Uniqueness not enforced but recommended
	 */
	public Optional<String> getName() {
		return name;
	}

	/**
	 * For user retrieval/display purposes. Scan Service uses more durable
	 * {@link ScanContainerView#scanId}
	 * 
	 * @param name
	 *            assigned name of scan. Uniqueness not enforced but recommended
	 */
	public void setName(final String name) {
		// A null name becomes Optional.empty(); setProject and setRelease follow the same rule.
		this.name = Optional.ofNullable(name);
	}

	public Optional<String> getProject() {
		return project;
	}

	public void setProject(final String project) {
		this.project = Optional.ofNullable(project);
	}

	public Optional<String> getRelease() {
		return release;
	}

	public void setRelease(final String release) {
		this.release = Optional.ofNullable(release);
	}

	@Override
	public String toString() {
		// The size() calls depend on the setters' null-to-empty rule; only the counts are printed,
		// not the list contents.
		return MoreObjects.toStringHelper(this).add("scanId", scanId).add("createdOn", createdOn)
				.add("timeToScan", timeToScan).add("scannerVersion", scannerVersion)
				.add("signatureVersion", signatureVersion).add("hostName", hostName)
				.add("ownerEntityKeyToken", ownerEntityKeyToken).add("baseDir", baseDir).add("name", name)
				.add("project", project).add("release", release).add("scanProblem", scanProblem)
				.add("scanProblemList.size()", scanProblemList.size()).add("scanNodeList.size()", scanNodeList.size())
				.toString();
	}

	/**
	 * @param scanNodeList
	 *            the scanNodeList to set
	 */
	private void setScanNodeList(final List<ScanNode> scanNodeList) {
		// Keeps the caller's list itself, so later changes to it show through getScanNodeList;
		// null becomes Collections.emptyList(), which cannot be modified.
		if (scanNodeList == null) {
			this.scanNodeList = Collections.emptyList();
		} else {
			this.scanNodeList = scanNodeList;
		}
	}

	/**
	 * @param scanProblemList
	 *            the scanProblemList to set
	 */
	private void setScanProblemList(final List<ScanProblem> scanProblemList) {
		// Same null-to-empty rule as setScanNodeList; every constructor path calls both setters.
		if (scanProblemList == null) {
			this.scanProblemList = Collections.emptyList();
		} else {
			this.scanProblemList = scanProblemList;
		}
	}

}
