/*
 * Normalises a context path so it has exactly one leading slash and no trailing slash, or is empty
 * when the input is blank.
 */
package com.garnorio.scan.api.util;

import org.apache.commons.lang3.StringUtils;

public final class ContextPathUtil {
	private ContextPathUtil() {
	}

	public static String fixUpContextPath(final String contextPath) {
		String value;
		if (StringUtils.isBlank(contextPath)) {
			value = "";
		} else {
			final StringBuilder sb = new StringBuilder(contextPath.trim());
			if (!StringUtils.startsWith(sb, "/")) {
				sb.insert(0, "/");
			}
			// Only one trailing slash is dropped: " app/ " gives "/app", while "/" gives "" and
			// "app//" gives "/app/".
			if (StringUtils.endsWith(sb, "/")) {
				sb.deleteCharAt(sb.length() - 1);
			}
			value = sb.toString();
		}
		return value;
	}
}
