/*
 * Ties a Problem to the scan node it happened on, with a childProblem flag and a ScanError. The
 * shorter constructors chain down to the four-argument one. With only a Problem, the node id is
 * null and the flag is false. Without an explicit error, the code
 * ScanApiMessages.PROBLEM_GENERIC_ERROR_CODE is used, wrapped by ScanError.scanError with no
 * arguments.
 */
package com.garnorio.scan.api;

import com.garnorio.scan.api.i18n.ScanApiMessages;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class ScanProblem {

	private Long scanNodeId;

	private Problem problem;

	private boolean childProblem;

	/**
	 * error code and parameterized messages
	 */
	private ScanError scanError;

	public ScanProblem(final Problem problem) {
		this(null, problem, false);
	}

	public ScanProblem(final Long entryId, final Problem problem, final boolean remote) {
		this(entryId, problem, remote, ScanApiMessages.PROBLEM_GENERIC_ERROR_CODE);
	}

	public ScanProblem(final Long entryId, final Problem problem, final boolean remote, final String errorMessageCode) {
		this(entryId, problem, remote, ScanError.scanError(errorMessageCode));
	}

	public ScanProblem(@JsonProperty("scanNodeId") final Long entryId, @JsonProperty("problem") final Problem problem,
			@JsonProperty("childProblem") final boolean remote, @JsonProperty("scanError") final ScanError scanError) {
		super();
		this.scanNodeId = entryId;
		this.problem = problem;
		// The parameter named remote fills childProblem, which JSON reads and writes as
		// "childProblem".
		this.childProblem = remote;
		this.scanError = scanError;

	}

	public boolean isChildProblem() {
		return childProblem;
	}

	public Long getScanNodeId() {
		return scanNodeId;
	}

	public Problem getProblem() {
		return problem;
	}

	public ScanError getScanError() {
		return scanError;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).omitNullValues().add("scanNodeId", scanNodeId)
				.add("childProblem", childProblem).add("scanError", scanError).add("problem", problem).toString();
	}
}
