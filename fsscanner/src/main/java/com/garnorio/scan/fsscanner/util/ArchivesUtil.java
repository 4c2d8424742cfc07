/*
 * Classifies file paths by their extension with case-insensitive regexes: whether a path is an
 * archive, whether it is zip-like or jar-like, and which URI schema prefix to open it with. Each
 * check matches the whole path string, so the extension must end the string. One system property
 * turns RPM handling off, so rpm files stop counting as archives and get the default tar schema.
 */
package com.garnorio.scan.fsscanner.util;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArchivesUtil {
	private ArchivesUtil() {
	}

	/**
	 * Read once at class initialization, so setting the property later has no effect; it is true
	 * only when the property's value is "true", ignoring case.
	 */
	private static final boolean DISABLE_RPM = Boolean.getBoolean("blackduck.scan.disableRpm");

	private static final Logger logger = LoggerFactory.getLogger(ArchivesUtil.class);

	/**
	 * The extension lists are independent of each other: for example "lib.rar" matches jarPattern
	 * but not this one, and "a.tar.gz" matches here through the tar\.gz alternative while "a.gz"
	 * does not.
	 */
	private static final Pattern archivePattern = Pattern.compile(
			".*\\.(tar|bz2|bzip|tgz|zip|jar|war|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz|rpm)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern zipPattern = Pattern.compile(".*\\.(zip|bz|z|nupg|xpi|egg)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern jarPattern = Pattern.compile(".*\\.(jar|war|rar|apk|ear|car|nbm)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern rpmPattern = Pattern.compile(".*\\.(rpm)", Pattern.CASE_INSENSITIVE);
	
	private static final String DEFAULT_SCHEMA = "tar:";

	/**
	 * A null string gives false instead of throwing; any other string is converted through the
	 * default file system first.
	 */
	public static boolean isArchive(String path) {
		if (path != null) {
			return isArchive(FileSystems.getDefault().getPath(path));
		} else {
			return false;
		}
	}

	/**
	 * A null path gives false, because matchesFilePattern returns false for null.
	 */
	public static boolean isArchive(Path path) {
		boolean matchesArchive = matchesFilePattern(archivePattern, path);
		if (DISABLE_RPM) {
			if (matchesFilePattern(rpmPattern, path)) {
				matchesArchive = false;
			}
		}
		logger.debug("isArchive():{} for path:'{}'", matchesArchive, path);
		return matchesArchive;
	}

	public static boolean isZip(Path path) {
		boolean matchesZip = matchesFilePattern(zipPattern, path);
		logger.debug("isZip():{} for path:'{}'", matchesZip, path);
		return matchesZip;
	}

	public static boolean isJar(Path path) {
		boolean matchesJar = matchesFilePattern(jarPattern, path);
		logger.debug("isJar():{} for path:'{}'", matchesJar, path);
		return matchesJar;
	}

	/**
	 * The path must not be null, since it goes straight to the default file system.
	 */
	public static String getArchiveSchema(String path) {
		return getArchiveSchema(FileSystems.getDefault().getPath(path));
	}

	/**
	 * For a given path, return the archive URI schema
	 * 
	 * @param path
	 * @return The archive URI schema
	 */
	public static String getArchiveSchema(Path path) {
		// The checks run in order (zip, then jar, then rpm) and the first match wins; anything
		// else, such as tgz or gem, stays "tar:". For example "app.WAR" fails zip and matches jar,
		// giving "bdjar:", and "pkg.rpm" gives "tar:" when RPM handling is off.
		String schema = DEFAULT_SCHEMA;
		String pathStr = path.toString();
		Matcher matcher = zipPattern.matcher(pathStr);
		if (matcher.matches()) {
			schema = "zip:";
		} else {
			matcher = jarPattern.matcher(pathStr);
			if (matcher.matches()) {
				schema = "bdjar:";
			} else {
				matcher = rpmPattern.matcher(pathStr);
				if (matcher.matches()) {
					schema = "rpm:";
					if (DISABLE_RPM) {
						schema = DEFAULT_SCHEMA;
					}
				}
			}
		}
		logger.debug("getArchiveSchema():{} for path:'{}'", schema, pathStr);
		return schema;
	}

	/**
	 * Matching uses the whole toString() of the path, so directories in the path take part, but
	 * only the suffix decides the result.
	 */
	private static boolean matchesFilePattern(Pattern pattern, Path path) {
		Matcher matcher;
		boolean matches = false;
		if (path != null) {
			matcher = pattern.matcher(path.toString());
			matches = matcher.matches();
		}
		return matches;
	}
}
