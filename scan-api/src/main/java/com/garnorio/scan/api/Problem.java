/*
 * Immutable record of one failure: exception type, cause, message, stack text and error time, with
 * Jackson binding each constructor argument by its property name. toString leaves out null fields
 * and shortens the stack to its text before the first control character.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;

public class Problem {
	private final String exceptionType;
	private final String cause;
	private final String message;
	private final String stack;

	private final long errorTime;

	public Problem(@JsonProperty("exceptionType") final String exceptionType,
			@JsonProperty("cause") final String cause, @JsonProperty("message") final String message,
			@JsonProperty("stack") final String stack, @JsonProperty("errorTime") final long errorTime) {
		super();
		this.exceptionType = exceptionType;
		this.cause = cause;
		this.message = message;
		this.stack = stack;
		this.errorTime = errorTime;

	}

	public String getExceptionType() {
		return exceptionType;
	}

	public String getCause() {
		return cause;
	}

	public String getMessage() {
		return message;
	}

	public String getStack() {
		return stack;
	}

	public long getErrorTime() {
		return errorTime;
	}

	@Override
	public String toString() {
		// limit(2) stops after the first split, so get(0) is the head of the stack; "..." is added
		// even when the stack has no control character.
		return MoreObjects.toStringHelper(this).omitNullValues().add("exceptionType", exceptionType)
				.add("cause", cause).add("message", message).add("stack",
				// keep only the text before the first line break/tab
				stack == null ? null : Splitter.on(CharMatcher.JAVA_ISO_CONTROL).limit(2).splitToList(stack).get(0) + "...")
				.add("errorTime", errorTime).toString();
	}

}
