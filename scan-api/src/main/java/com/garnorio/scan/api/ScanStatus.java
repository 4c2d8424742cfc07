/*
 * Mutable holder for one scan's entry in a list: its id, status, a short status message and counts
 * of non-directory files, directories and matches. Jackson builds it through the six-argument
 * constructor's named properties, and the setters let the status, counts and message change
 * afterwards.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * entry for list rep of scan
 * 
 */
public class ScanStatus {

	public ScanStatus(final UUID scanId, final Status status) {
		// Starts with an empty message and zero counts for files, directories and matches.
		this(scanId, status, "", 0L, 0L, 0L);
	}

	/**
	 * The count arguments arrive as files, directories, matches, and any of them may be null,
	 * since nothing here checks them.
	 */
	public ScanStatus(@JsonProperty("id") final UUID scanId, @JsonProperty("status") final Status status,
			@JsonProperty("statusMessage") final String statusMessage,
			@JsonProperty("numNonDirFiles") final Long numNonDirFiles, @JsonProperty("numDirs") final Long numDirs,
			@JsonProperty("numMatches") final Long numMatches) {
		this.id = scanId;
		this.status = status;
		// The message is stored as given here; only setStatusMessage shortens long text.
		this.statusMessage = statusMessage;
		this.numDirs = numDirs;
		this.numNonDirFiles = numNonDirFiles;
		this.numMatches = numMatches;
	}

	/**
	 * The annotation is checked only when bean validation runs; the constructors and setId accept
	 * null.
	 */
	@NotNull
	private UUID id;

	public UUID getId() {
		return id;
	}

	public void setId(final UUID id) {
		this.id = id;
	}

	private Status status;

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	private String statusMessage;

	public String getStatusMessage() {
		return statusMessage;
	}

	private Long numDirs;

	public Long getNumDirs() {
		return numDirs;
	}

	public void setNumDirs(final Long dirCount) {
		this.numDirs = dirCount;
	}

	private Long numNonDirFiles;

	public Long getNumNonDirFiles() {
		return numNonDirFiles;
	}

	public void setNumNonDirFiles(final Long fileCount) {
		this.numNonDirFiles = fileCount;
	}

	private Long numMatches;

	public Long getNumMatches() {
		return numMatches;
	}

	public void setNumMatches(final Long numMatches) {
		this.numMatches = numMatches;
	}

	/**
	 * Keeps at most the first 64 characters, so a 100-character message is stored as characters 0
	 * to 63; a null message is stored as null.
	 */
	public void setStatusMessage(final String statusMessage) {
		String result = statusMessage;
		if (statusMessage != null && statusMessage.length() > 64) {
			result = statusMessage.substring(0, 64);
		}
		this.statusMessage = result;
	}

	@Override
	public String toString() {
		// Unlike the other summaries, null values are not omitted and print as null.
		return MoreObjects.toStringHelper(this).add("id", id).add("status", status)
				.add("statusMessage", statusMessage).add("numNonDirFiles", numNonDirFiles).add("numDirs", numDirs)
				.add("numMatches", numMatches).toString();

	}
}
