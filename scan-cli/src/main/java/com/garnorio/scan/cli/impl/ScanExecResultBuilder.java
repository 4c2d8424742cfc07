/*
 * Gathers the parts of a scan outcome through chained add calls, then build() turns them into a
 * ScanExecResult. The start time is taken when builder() creates the instance, and the end time is
 * taken at each build() call. The exit status starts as SUCCESS and add(ExitStatus) can replace
 * it, but a problem recorded on the scan container takes precedence. In that case
 * forExceptionString maps the problem's exception class name to an exit status.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanExecResultBuilder {
	/**
	 * The bundle is loaded once, when the class initialises, and is used only for the
	 * missing-scan-target message.
	 */
	private static final ResourceBundle CLI_MESSAGES = ResourceBundle.getBundle("cli_messages");
	private static Logger logger = LoggerFactory.getLogger(ScanExecResultBuilder.class);

	private final long startTime;

	private ExitStatus result;
	private String dataFileName;
	private ScanContainerView scanContainer;
	private ScanView scanResult;
	private ScanSummaryView scanSummary;
	private ScanClientSettings scanClientSettings;
	private boolean isScanCreated;

	/**
	 * Private so that instances come only from builder(), which fixes the start time at that
	 * moment.
	 */
	private ScanExecResultBuilder() {
		result = ExitStatus.SUCCESS;
		isScanCreated = false;
		startTime = System.currentTimeMillis();
	}

	public static ScanExecResultBuilder builder() {
		return new ScanExecResultBuilder();
	}

	/**
	 * Each call makes a new result with a fresh completion time, so calling build twice gives two
	 * different end dates.
	 */
	public ScanExecResult build() {
		long completionTime = System.currentTimeMillis();
		/*
		 * A problem recorded on the scan container overrides the result set so far; the exit status is then derived from the problem's exception type.
		 */
		ExitStatus exitStatus = null;
		if (scanContainer != null && scanContainer.getScanProblem() != null) {
			// getProblem() is called without a null check, so a recorded scan problem is expected
			// to carry a Problem.
			exitStatus = forExceptionString(scanContainer, scanContainer.getScanProblem().getProblem().getExceptionType());
		} else {
			exitStatus = result;
		}
		return new ScanExecResult(scanClientSettings, exitStatus, dataFileName, scanContainer, scanResult, scanSummary, new Date(startTime),
				new Date(completionTime), isScanCreated);
	}

	/**
	 * The order of checks matters. SecurityException is a subclass of RuntimeException, and
	 * FileNotFoundException, NoSuchFileException and UnknownHostException are subclasses of
	 * IOException, so each subclass is tested before its parent. For example,
	 * "java.nio.file.NoSuchFileException" logs the base directory and gives NO_INPUT, while
	 * "java.lang.IllegalStateException" gives SOFTWARE. A null name, an unmatched class such as an
	 * Error, or a name that cannot be loaded gives FAILURE.
	 */
	private static ExitStatus forExceptionString(ScanContainerView scanContainer, String exception) {
		try {
			if (exception != null) {
				Class<?> cls = Class.forName(exception);

				if (SecurityException.class.isAssignableFrom(cls)) {
					return ExitStatus.NO_PERMISSION;
				} else if (RuntimeException.class.isAssignableFrom(cls)) {
					return ExitStatus.SOFTWARE;
				} else if (FileNotFoundException.class.isAssignableFrom(cls) || NoSuchFileException.class.isAssignableFrom(cls)) {
					logger.error(CLI_MESSAGES.getString("error.scanTargetNotFound"), scanContainer.getBaseDir());
					return ExitStatus.NO_INPUT;
				} else if (UnknownHostException.class.isAssignableFrom(cls)) {
					return ExitStatus.NO_HOST;
				} else if (IOException.class.isAssignableFrom(cls)) {
					return ExitStatus.IO_ERROR;
				} else if (ParseException.class.isAssignableFrom(cls)) {
					return ExitStatus.USAGE;
				}
			}
		} catch (Exception exc) {
			return ExitStatus.FAILURE;
		}
		return ExitStatus.FAILURE;
	}

	/**
	 * Each add overload replaces the value it holds, so the last call wins, and passing null
	 * clears that value.
	 */
	public ScanExecResultBuilder add(ScanClientSettings scanClientSettings) {
		this.scanClientSettings = scanClientSettings;
		return this;
	}

	/**
	 * Applies only when the container records no problem; otherwise build() ignores this status.
	 */
	public ScanExecResultBuilder add(ExitStatus result) {
		this.result = result;
		return this;
	}

	public ScanExecResultBuilder addDataFileName(String dataFileName) {
		this.dataFileName = dataFileName;
		return this;
	}

	public ScanExecResultBuilder add(ScanContainerView ce) {
		this.scanContainer = ce;
		return this;
	}

	public ScanExecResultBuilder add(ScanView scan) {
		this.scanResult = scan;
		return this;
	}

	public ScanExecResultBuilder add(ScanSummaryView summary) {
		this.scanSummary = summary;
		return this;
	}

	/**
	 * Only turns the flag on; once called, it cannot be undone on this builder.
	 */
	public ScanExecResultBuilder addScanCreated() {
		this.isScanCreated = true;
		return this;
	}
}
