/*
 * Turns a Throwable into a Problem holding its type, message, cause text, rendered trace and the
 * current time. The trace is either the full stack trace or, when a system property is set, a
 * compact chain of class names and messages that follows causes, composed and suppressed
 * exceptions without stack frames.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.scan.api.Problem;
import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;

import rx.exceptions.CompositeException;

public final class ProblemUtil {
	private ProblemUtil() {
	}

	/**
	 * Null input gives a null Problem, not an exception.
	 */
	public static Problem createProblem(Throwable t) {
		if (null == t) {
			return null;
		}
		long errorTime = System.currentTimeMillis();
		String message = t.getMessage();
		String exceptionType = t.getClass().getCanonicalName();
		String stack = renderThrowable(t);
		String cause = (t.getCause() == null ? null : t.getCause().toString());
		return new Problem(exceptionType, cause, message, stack, errorTime);
	}

	private static String renderThrowable(Throwable t) {
		StringWriter buffer = new StringWriter();
		// The property is read on every call, so it can be changed while the program runs.
		if (Boolean.getBoolean("blackduck.scan.skipStackFrames")) {
			printMessageChain(buffer, t, "", 0);
		} else {
			t.printStackTrace(new PrintWriter(buffer));
		}
		return buffer.toString();
	}

	/**
	 * The escaped literals write backslash-n and backslash-t as two characters each, so the result
	 * stays on one line. A CompositeException recurses into its parts instead of its cause;
	 * suppressed exceptions are always followed. At depth 2 the entry starts with two backslash-t
	 * sequences, then the prefix, class name and message.
	 */
	private static void printMessageChain(StringWriter buffer, Throwable t, String prefix, int depth) {
		if (depth > 0) {
			buffer.write("\\n");
		}
		buffer.write(Strings.repeat("\\t", depth));
		buffer.write(prefix);
		buffer.write(t.getClass().getName());
		buffer.write(": ");
		buffer.write(t.getMessage());
		if (t instanceof CompositeException) {
			for (Throwable composed : ((CompositeException) t).getExceptions()) {
				printMessageChain(buffer, composed, "Composed: ", depth + 1);
			}
		} else if (t.getCause() != null) {
			printMessageChain(buffer, t.getCause(), "Caused by: ", depth + 1);
		}
		for (Throwable suppressed : t.getSuppressed()) {
			printMessageChain(buffer, suppressed, "Suppressed: ", depth + 1);
		}
	}
}
