/*
 * Error code plus a list of string-array arguments, built by Jackson or by scanError for a code
 * with no arguments.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ScanError {

	private final String errorCode;

	private final List<String[]> arguments;

	@JsonCreator
	public ScanError(@JsonProperty("errorCode") final String errorCode,
			@JsonProperty("arguments") final List<String[]> arguments) {
		this.errorCode = errorCode;
		// Copies into a fresh list wrapped as unmodifiable, so later changes to the caller's list
		// do not show here, though each String[] is shared and its elements can still change.
		if (arguments != null) {
			final List<String[]> tempList = Lists.newArrayList();
			for (final String[] valList : arguments) {
				tempList.add(valList);
			}
			this.arguments = Collections.unmodifiableList(tempList);
		} else {
			this.arguments = Collections.unmodifiableList(Lists.newArrayList());
		}
	}

	public static ScanError scanError(final String errorCode) {
		return new ScanError(errorCode, null);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public List<String[]> getArguments() {
		return arguments;
	}

}
