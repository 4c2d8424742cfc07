/*
 * Parses a JSON string into a ListHolder whose element type is given at runtime, using one shared
 * configured ObjectMapper.
 */
package com.garnorio.core.json;

import com.garnorio.core.exception.BlackDuckServerException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class ListHolderUtil {
	private static final ObjectMapper OBJECT_MAPPER = JsonUtil.configuredObjectMapper();

	private ListHolderUtil() {
		// static utility class
	}

	public static <T> ListHolder<T> readListHolder(final String json, final Class<? extends T> clazz) {
		try {
			// A parametric type keeps the element class, so items bind to clazz instead of generic
			// maps.
			final JavaType listHolderType = OBJECT_MAPPER.getTypeFactory().constructParametricType(ListHolder.class, clazz);
			return OBJECT_MAPPER.readValue(json, listHolderType);
		} catch (final IOException ex) {
			// Parse failures surface as BlackDuckServerException, carrying the parser message and
			// the original cause.
			throw new BlackDuckServerException("TODO Could not read JSON: " + ex.getMessage(), ex);
		}
	}

}
