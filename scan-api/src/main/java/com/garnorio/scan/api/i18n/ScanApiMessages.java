/*
 * Constants pair each braced message key with a MessageDefinition that lists the parameter names
 * the message takes, so callers can refer to either the raw key or the definition.
 */
package com.garnorio.scan.api.i18n;

import com.garnorio.core.message.MessageDefinition;

public final class ScanApiMessages {
	private ScanApiMessages() {
	}

	public static final String PROBLEM_GENERIC_ERROR_CODE = "{scan.scanner.problem.generic_error}";

	public static final MessageDefinition PROBLEM_GENERIC_ERROR = new MessageDefinition(PROBLEM_GENERIC_ERROR_CODE,
			new String[0]);

	public static final String PROBLEM_UNKNOWN_ERRORCODE_CODE = "{scan.scanner.problem.unknown_errorcode}";

	/**
	 * Declares one parameter, errorCode, whereas the generic error above takes an empty parameter
	 * array.
	 */
	public static final MessageDefinition PROBLEM_UNKNOWN_ERRORCODE = new MessageDefinition(
			PROBLEM_UNKNOWN_ERRORCODE_CODE, new String[] { "errorCode" });
}
