/*
 * An immutable record of one scan run's outcome: its exit status, data file name, scan container
 * and views, start and end dates, the settings used, and whether a scan was created.
 * ScanExecResultBuilder.build creates it, supplying both dates and the final exit status, which
 * may come from a problem recorded on the container. The fields are final, but the Date objects
 * and views are returned as the same objects that were passed in.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;

import java.util.Date;

import javax.annotation.Nullable;

public class ScanExecResult {
	private final ExitStatus result;
	private final String dataFileName;
	private final ScanContainerView scanContainer;
	private final ScanView scanResult;
	private final ScanSummaryView scanSummary;
	private final Date scanDate;
	private final Date scanEndDate;
	private final ScanClientSettings scanClientSettings;
	private final boolean isScanCreated;

	public ScanExecResult(ScanClientSettings scanClientSettings, ExitStatus result, String dataFileName, ScanContainerView scanContainer,
			ScanView scanResult, ScanSummaryView scanSummary, Date scanDate, Date scanEndDate, boolean isScanCreated) {
		this.result = result;
		this.dataFileName = dataFileName;
		this.scanContainer = scanContainer;
		this.scanResult = scanResult;
		this.scanSummary = scanSummary;
		this.scanDate = scanDate;
		this.scanEndDate = scanEndDate;
		this.scanClientSettings = scanClientSettings;
		this.isScanCreated = isScanCreated;
	}

	public ExitStatus getResult() {
		return result;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	public ScanContainerView getScanContainer() {
		return scanContainer;
	}

	/**
	 * A missing container counts as zero files rather than causing an error.
	 */
	public long getFileCount() {
		return scanContainer == null ? 0L : getScanContainer().getFileCount();
	}

	/**
	 * Unwraps the container's problem holder; returns null when either the container or its
	 * recorded problem is missing.
	 */
	public @Nullable Problem getScanProblem() {
		if (scanContainer == null || scanContainer.getScanProblem() == null) {
			return null;
		}
		return scanContainer.getScanProblem().getProblem();
	}

	public ScanView getScanResult() {
		return scanResult;
	}

	public ScanSummaryView getScanSummary() {
		return scanSummary;
	}

	public Date getScanDate() {
		return scanDate;
	}

	public Date getScanEndDate() {
		return scanEndDate;
	}

	public ScanClientSettings getScanClientSettings() {
		return scanClientSettings;
	}

	public boolean isScanCreated() {
		return isScanCreated;
	}

	@Override
	public String toString() {
		// Includes the settings' own toString, which prints fixed text in place of the password.
		return "ScanExecResult [scanClientSettings=" + scanClientSettings + ", result=" + result + ", dataFileName=" + dataFileName
				+ ", scanContainer=" + scanContainer + ", scanResult=" + scanResult + ", scanSummary=" + scanSummary + ", scanDate=" + scanDate
				+ ", scanEndDate=" + scanEndDate + ", scanCreated=" + isScanCreated + "]";
	}
}
