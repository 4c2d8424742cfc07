/*
 * Resolves the application version from JAR manifests on the classpath. Class initialisation runs
 * findManifest once: it takes the first MANIFEST.MF resource whose named attribute section carries
 * a matching implementation title and a non-blank version, then falls back to this class's Package
 * metadata, and finally to Manifest.EMPTY_MANIFEST, storing the result in CURRENT_MANIFEST and
 * CURRENT_VERSION. version(Class) instead reads the manifest visible to the given class's own
 * loader and falls back to CURRENT_VERSION. The expected title comes from a system property read
 * on every lookup and is compared ignoring case.
 */
package com.garnorio.core.version;

import com.google.common.annotations.VisibleForTesting;
import com.simontuffs.onejar.JarClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.Attributes;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains information about the current version of the application based on the class loader that loaded it.
 */
public final class CurrentVersion {
    public static final String CLASS_LOADER_ERR_MSG = "Unable to find current version from class loader: {}";
    /**
     * Path to the manifest in the JAR.
     */
    public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
    public static final String NOT_FOUND_ERR_MSG = "Unable to find current version because " + MANIFEST_PATH + " is not present on the classpath according to the class" +
            " loader that loaded this class: {}";

    /**
     * Manifest for this installation.
     */
    public static final Manifest CURRENT_MANIFEST;

    /**
     * The version for the current manifest or null if no manifest is present.
     */
    public static final Version CURRENT_VERSION;

    private static final Logger LOGGER = LoggerFactory.getLogger(CurrentVersion.class);

    static {
        // Runs once during class initialisation, so the classpath is scanned a single time and
        // later changes to the title system property do not affect CURRENT_MANIFEST.
        CURRENT_MANIFEST = findManifest();
        // findManifest ends with EMPTY_MANIFEST rather than null, so on the paths shown this
        // ternary takes its first branch and CURRENT_VERSION is the Version(0, 0, 0, 0) of
        // EMPTY_MANIFEST when nothing matches.
        CURRENT_VERSION = CURRENT_MANIFEST != null ? CURRENT_MANIFEST.getVersion() : null;
    }

    private CurrentVersion() {
    }

    /**
     * Returns the version for the class. If no version information is present for the specific class, then the current version is used instead.
     */
    public static Version version(Class<?> clazz) {
        // The class-specific lookup returns null both when its loader has no readable manifest and
        // when that manifest lacks a matching title or a non-blank version; either way the shared
        // CURRENT_VERSION is returned.
        Version manifestVersion = findManifestVersionFromClassloader(clazz);
        if (manifestVersion != null) {
            LOGGER.info("Manifest version for class {}: {}", clazz.getSimpleName(), manifestVersion);
            return manifestVersion;
        }

        // Fall back on the current version of the application
        return CURRENT_VERSION;
    }

    /**
     * @return null if no manifest could be found
     */
    @Nullable
    @VisibleForTesting
    protected static Manifest findManifestFromSelf() {
        // Package implementation title and version are filled from the manifest of the JAR that
        // defined this package when the class loader supplies them, so this path sees only that
        // one JAR, and build and build time stay null in the result.
        Package currentVersionPackage = CurrentVersion.class.getPackage();

        // The expected title is read from a system property on each call; equalsIgnoreCase is
        // false whenever the actual title is null.
        String expectedImplementationTitle = System.getProperty("blackduck.implementation.title", "Hub");
        String actualImplementationTitle = currentVersionPackage.getImplementationTitle();

        if (expectedImplementationTitle.equalsIgnoreCase(actualImplementationTitle)) {
            String implementationVersion = currentVersionPackage.getImplementationVersion();

            // trimToNull maps a whitespace-only version to null, so "  " lands in the warning
            // branch rather than reaching Version.parse.
            String parsedImplementationVersion = StringUtils.trimToNull(implementationVersion);
            if (StringUtils.isNotBlank(parsedImplementationVersion)) {
                Version version = Version.parse(parsedImplementationVersion);
                return new Manifest(version, null, null);
            } else {
                LOGGER.warn("Unable to find {} manifest because the implementation version is blank [Implementation Version: {}].",
                        expectedImplementationTitle, parsedImplementationVersion);
            }
        } else {
            // A present but different title is logged as a warning; an absent title is logged only
            // at debug level.
            if (actualImplementationTitle != null) {
                LOGGER.warn("Unable to find {} manifest because the implementation title does not match [Implementation title: {}].",
                        expectedImplementationTitle, actualImplementationTitle);
            } else {
                LOGGER.debug("Unable to find {} manifest because the implementation title does not match [Implementation title: {}].",
                        expectedImplementationTitle, actualImplementationTitle);
            }
        }
        return null;
    }

    /**
     * @return null if no manifest could be found
     */
    @Nullable
    @VisibleForTesting
    protected static Manifest findManifestFromUrl(URL url) throws IOException {
        java.util.jar.Manifest manifest = null;

        // Try to read the manifest from META-INF/MANIFEST.MF
        try (InputStream is = url.openStream()) {
            // Any RuntimeException from opening or parsing the stream is rewrapped as IOException,
            // so callers handle one checked type; try-with-resources closes the stream either way.
            manifest = new java.util.jar.Manifest(is);
        } catch (RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        // Now get the version information out of the manifest
        if (manifest != null) {
            // Only the attributes of this named section are consulted; the manifest's main
            // attributes are not read here, unlike findManifestFromSelf, which relies on package
            // metadata.
            Attributes bdsInfoAttributes = manifest.getAttributes("BDS-info");
            if (bdsInfoAttributes != null) {
                String expectedImplementationTitle = System.getProperty("blackduck.implementation.title", "Hub");
                String actualImplementationTitle = bdsInfoAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);

                if (expectedImplementationTitle.equalsIgnoreCase(actualImplementationTitle)) {
                    String implementationVersion = bdsInfoAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    String build = bdsInfoAttributes.getValue("Build");
                    String buildTimeString = bdsInfoAttributes.getValue("Build-time");

                    // The version is mandatory while build and build time are optional: each is
                    // trimmed, blanks become null, and Manifest wraps them as empty Optionals. For
                    // example, a Build value of " 42 " becomes "42".
                    String parsedImplementationVersion = StringUtils.trimToNull(implementationVersion);
                    if (StringUtils.isNotBlank(parsedImplementationVersion)) {
                        Version version = Version.parse(parsedImplementationVersion);
                        String parsedBuild = StringUtils.trimToNull(build);
                        String parsedBuildTimeString = StringUtils.trimToNull(buildTimeString);

                        LOGGER.debug("BDS-info --> Implementation-version: {} | Build: {} | Build time: {}", parsedImplementationVersion, parsedBuild, parsedBuildTimeString);
                        return new Manifest(version, parsedBuild, parsedBuildTimeString);
                    } else {
                        LOGGER.warn("Unable to find {} manifest because the implementation version is blank [URL: {} | Implementation Version: {}].",
                                expectedImplementationTitle, url, parsedImplementationVersion);
                    }
                } else {
                    if (actualImplementationTitle != null) {
                        LOGGER.warn("Unable to find {} manifest because the implementation title does not match [URL: {} | Implementation title: {}].",
                                expectedImplementationTitle, url, actualImplementationTitle);
                    } else {
                        LOGGER.debug("Unable to find {} manifest because the implementation title does not match [URL: {} | Implementation title: {}].",
                                expectedImplementationTitle, url, actualImplementationTitle);
                    }
                }
            } else {
                LOGGER.debug("Unable to find manifest because BDS-info attributes are absent [URL: {}].", url);
            }
        }

        return null;
    }

    /**
     * @return null if no version can be found in the specified URL
     */
    @Nullable
    @VisibleForTesting
    protected static Version findManifestVersionFromUrl(URL url) throws IOException {
        // Uses the same reading and title check as findManifestFromUrl, but returns only the
        // parsed version and logs nothing when the section, title or version is missing.
        java.util.jar.Manifest manifest = null;

        // Try to read the manifest from META-INF/MANIFEST.MF
        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        // Now get the version information out of the manifest
        if (manifest != null) {
            Attributes bdsInfoAttributes = manifest.getAttributes("BDS-info");
            if (bdsInfoAttributes != null) {
                String expectedImplementationTitle = System.getProperty("blackduck.implementation.title", "Hub");
                String actualImplementationTitle = bdsInfoAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);

                if (expectedImplementationTitle.equalsIgnoreCase(actualImplementationTitle)) {
                    String implementationVersion = bdsInfoAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

                    // Trims manually instead of calling trimToNull; isNotBlank still rejects an
                    // empty or whitespace-only result, so both URL paths accept the same versions.
                    String parsedImplementationVersionString = implementationVersion != null ? implementationVersion.trim() : null;
                    if (StringUtils.isNotBlank(parsedImplementationVersionString)) {
                        LOGGER.debug("BDS-info --> Implementation-version: {}", parsedImplementationVersionString);
                        return Version.parse(parsedImplementationVersionString);
                    }
                }
            }
        }

        return null;
    }

    /**
     * @return null if no manifest could be found for the current class loader
     */
    @Nullable
    private static Version findManifestVersionFromClassloader(Class<?> clazz) {
        // Try to find the manifest for the specified class
        if (clazz.getClassLoader() instanceof URLClassLoader) {
            // A null URL returns at once without trying the JarClassLoader branch, but an
            // IOException is logged at debug level and control continues to the checks below,
            // ending in the unsupported-loader warning and a null return.
            try {
                URLClassLoader urlClassLoader = (URLClassLoader) clazz.getClassLoader();

                // Try to read the manifest from META-INF/MANIFEST.MF
                URL url = urlClassLoader.findResource(MANIFEST_PATH);
                // URLClassLoader.findResource searches only this loader's own URLs, not its
                // parents, so this reads the first MANIFEST.MF among the class's own classpath
                // entries.
                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    LOGGER.warn(NOT_FOUND_ERR_MSG, clazz);
                    return null;
                }
            } catch (IOException e) {
                LOGGER.debug(CLASS_LOADER_ERR_MSG, clazz, e);
            }
        }

        // Reached when the loader is not a URLClassLoader or when reading its manifest threw
        // IOException; here the resource is looked up with getResource instead of findResource.
        if (clazz.getClassLoader() instanceof JarClassLoader) {
            try {
                JarClassLoader jarClassLoader = (JarClassLoader) clazz.getClassLoader();

                // Try to read the manifest from META-INF/MANIFEST.MF
                URL url = jarClassLoader.getResource(MANIFEST_PATH);
                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    LOGGER.warn(NOT_FOUND_ERR_MSG, clazz);
                    return null;
                }
            } catch (IOException e) {
                LOGGER.debug(CLASS_LOADER_ERR_MSG, clazz, e);
            }
        }

        // No recognizable class loader to process so log the error and return null
        LOGGER.warn("Unable to find current version from class loader because class loader is not a supported type [Class: {} | Class loader: {}].",
                clazz, clazz.getClassLoader());
        // Bootstrap-loaded classes have a null loader, which matches neither instanceof check and
        // ends here.
        return null;
    }

    /**
     * Locate the {@code META-INF/MANIFEST.MF} file within the classpath.
     *
     * @return a manifest with this infrastructure's current version
     */
    private static Manifest findManifest() {
        // Classpath manifests are tried before package metadata because only they carry build and
        // build time; EMPTY_MANIFEST is the final fallback, so this method never returns null.
        Manifest manifest;

        // Search all manifests to find the one for this infrastructure
        manifest = findManifestFromAllManifests();
        if (manifest != null) {
            LOGGER.info("Manifest: {}", manifest);
            return manifest;
        }

        // Search for the manifest from this class alone.
        manifest = findManifestFromSelf();
        if (manifest != null) {
            LOGGER.info("Manifest: {}", manifest);
            return manifest;
        }

        // Nothing found so use a default value
        LOGGER.warn("No manifest found.");
        return Manifest.EMPTY_MANIFEST;
    }

    private static Manifest findManifestFromAllManifests() {
        Manifest lastManifest = null;

        try {
            // getResources lists MANIFEST.MF from every classpath entry visible to this loader,
            // parents included, in the loader's search order.
            Enumeration<URL> resources = CurrentVersion.class.getClassLoader().getResources(MANIFEST_PATH);
            while (resources.hasMoreElements()) {
                try {
                    URL url = resources.nextElement();
                    // The first manifest with a matching title and a non-blank version wins and
                    // the loop breaks, so lastManifest holds the first match, not the last; an
                    // unreadable entry is logged at debug level and the scan moves on.
                    Manifest foundManifest = findManifestFromUrl(url);
                    if (foundManifest != null) {
                        LOGGER.info("Found manifest [URL: {} | Manifest: {}].", url, foundManifest);
                        lastManifest = foundManifest;
                        break;
                    }
                } catch (IOException e) {
                    LOGGER.debug("Unable to find manifest from all manifests.", e);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Unable to find manifest from all manifests.", e);
        }
        if (null == lastManifest) {
            LOGGER.warn("Unable to find manifest from all manifests.");
        }
        return lastManifest;
    }
}
