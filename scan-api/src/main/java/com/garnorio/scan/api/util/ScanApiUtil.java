/*
 * Static helpers load inputs from disk and read list-valued system properties. A scan is read from
 * a UTF-8 JSON file into a ScanContainerView. A bill-of-materials file is opened as a raw stream,
 * or null when the file is absent.
 */
package com.garnorio.scan.api.util;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class ScanApiUtil {
	/**
	 * A single shared mapper from JsonUtil is used by every call to getScanFromFile.
	 */
	private final static ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

	private ScanApiUtil() {
	}

	public static ScanContainerView getScanFromFile(final String jsonFile) throws IOException {
		ScanContainerView scan;
		// The reader is closed once parsing finishes; a missing file or malformed JSON surfaces as
		// an IOException to the caller.
		try (BufferedReader scanFile = Files.newBufferedReader(Paths.get(jsonFile), Charset.forName("UTF-8"))) {
			scan = objectMapper.readValue(scanFile, ScanContainerView.class);
		}
		return scan;
	}

	@Nullable
	public static InputStream getBomFromFile(final String bomFile) throws IOException {
		InputStream bom;
		final Path path = Paths.get(bomFile);
		// A missing file yields null rather than an exception, and the caller must close the
		// stream that is returned.
		if (Files.exists(path)) {
			bom = Files.newInputStream(path);
		} else {
			bom = null;
		}
		return bom;
	}

	/**
	 * Convenience method for getting System properties which support comma separated lists
	 */
	public static String[] getPropertyAsArray(final String propertyName) {
		final String value = System.getProperty(propertyName, "");
		String[] array;
		if (StringUtils.isNotEmpty(value)) {
			// Pieces are not trimmed and trailing empty entries are dropped: "a, b," gives ["a", "
			// b"], and an unset property gives an empty array.
			array = value.split(",");
		} else {
			array = new String[] {};
		}
		return array;
	}
}
