package com.garnorio.scan.cli.impl;

import com.garnorio.core.util.HostUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for scan names and root URIs.
 */
public final class ScanUtil {

    // Used by generatedScanName() method
    public static final String UNKNOWN_NAME = "unknown";

    private static final Logger logger = LoggerFactory
            .getLogger(ScanUtil.class);

    private static final String URI_SEPARATOR = "/";

    // Used by generatedScanName() method
    private static final String URI_SEPARATOR_REGEXP = Pattern
            .quote(URI_SEPARATOR);

    // Used by nonArchivePath() method
    private static final String ARCHIVE_FILE_SEPARATOR = "!/";

    private ScanUtil() {
    }

    /**
     * Builds a scan name from the host name and the last segment of the URI.
     */
    public static String generatedScanName(String scanUri) {
        // The host name prefix keeps scans of the same path on different machines apart.
        final String hostName = HostUtil.getHostName();

        // Ignore empty values and a single "/"
        String testName = (scanUri != null) && !"".equals(scanUri)
                && !URI_SEPARATOR.equals(scanUri) ? scanUri : null;

        String result;
        if (testName != null) {
            // The name uses only the last "/" segment, e.g. ".../lib/src" gives "<host>-src".
            // Trailing empty strings are dropped by split, so ".../src/" gives the same name.
            final String[] tokenized = testName.split(URI_SEPARATOR_REGEXP);
            result = hostName + "-" + tokenized[tokenized.length - 1];
        } else {
            result = hostName + "-" + UNKNOWN_NAME;
        }
        logger.debug("Generated scan name: '{}' -> '{}'", scanUri, result);
        return result;
    }

    /**
     * Resolves the canonical path of the arg to a file URI with the host name,
     * falling back to the URI of the canonical File.
     */
    public static URI resolveRoot(final String arg) throws IOException {
        // A null or empty argument yields null rather than the working directory.
        if (arg == null || "".equals(arg)) {
            return null;
        }
        final File file = new File(arg);
        final String canonicalPath = file.getCanonicalPath();
        try {
            logger.debug("resolveRoot File(arg:{})... ", arg);
            // The URI constructor throws when the path is relative. A Windows canonical path such
            // as "C:\x" does not start with "/", so it takes the fallback below, which carries no
            // host.
            return new URI("file", HostUtil.getHostName(), canonicalPath, null);
        } catch (final URISyntaxException e) {
            logger.debug("resolveRoot failure - default to absolute method - e.getMessage(): {}",
                    e.getMessage());
            final File canonicalFile = file.getCanonicalFile();
            return canonicalFile.toURI();
        }
    }

    /**
     * Remove any archive file designators from the URI.
     */
    public static String nonArchivePath(URI uri) {
        if (uri != null) {
            final String path = uri.toString();
            // A URI that already starts with "file:" is returned whole, even if it contains "!/".
            if (path.indexOf("file:") == 0) {
                // No trimming needed
                return path;
            } else if ((path.indexOf(ARCHIVE_FILE_SEPARATOR) > -1)
                    && (path.indexOf("file:") > 0)) {
                // return the part before the first !/ that starts with file:
                // and ends before its last /
                final String firstSegment = path.split(ARCHIVE_FILE_SEPARATOR)[0];
                // Example: "jar:file:/x/lib/a.jar!/b/c" splits to "jar:file:/x/lib/a.jar", and the
                // result is "file:/x/lib", the directory holding the archive.
                return firstSegment.substring(
                        firstSegment.indexOf("file:"),
                        firstSegment.lastIndexOf(URI_SEPARATOR));
            } else {
                // Otherwise return the path unchanged
                return path;
            }
        }
        return null;
    }

}
