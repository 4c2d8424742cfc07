/*
 * Supplies three handlers that attach npm metadata to scanned resources: a parsed
 * npm-shrinkwrap.json, a parsed package.json, and the JSON tree printed by running npm ls in a
 * project directory. Each handler first checks the resource name or kind, then the shared
 * NPM_RESOURCE predicate, which decides from the path and file type which resources count as npm
 * material. All three parse through one shared ObjectMapper. A handler returns null when the
 * resource is not relevant or, for the listing, when npm cannot be started.
 */
package com.garnorio.scan.fsscanner.scan.nodejs;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public class Nodejs {

    /**
     * Shared by all handlers. Unknown JSON properties are ignored, so Package and Shrinkwrap bind
     * only the fields they declare.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    static {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Anything with bower_components in its path is refused first. A package.json file is accepted
     * wherever it lies, and an npm-shrinkwrap.json only outside node_modules. A directory is
     * accepted only when it has no container, uses the file scheme, lies outside node_modules and
     * has a package.json beside it on disk; everything else is refused.
     */
    private static Predicate<ResourceFileAttributes> NPM_RESOURCE = new Predicate<ResourceFileAttributes>() {
        @Override
        public boolean apply(final ResourceFileAttributes attributes) {
            final HID hid = attributes.hierarchicalIdentifier();
            if (hid.getPathNames().contains("bower_components")) {
                // FIXME: Read when '.bowerrc' specify 'node_modules'
                return false;
            }

            if (attributes.isRegularFile()) {
                if (hid.getName().equals("package.json")) {
                    return true; // Shall we check if the parent directory contains a 'node_modules' one?
                } else if (hid.getName().equals("npm-shrinkwrap.json")) {
                    return !hid.getPathNames().contains("node_modules");
                }
            }
            if (attributes.isDirectory()) {
                // The && chain runs the cheap identifier checks first, so the file system is only
                // touched for file-scheme directories outside containers and node_modules.
                if (!hid.hasContainer() && hid.getScheme().equalsIgnoreCase("file")
                        && !hid.getPathNames().contains("node_modules")
                        && new File(new File(hid.toUri()), "package.json").exists()) {
                    return true; // Shall we check if the parent directory contains a 'node_modules' one?
                }
            }
            return false;
        }
    };

    private static final class NpmShrinkwrapFileAssetAttributeHandler
    extends AssetAttributeHandler<Shrinkwrap> {
        private NpmShrinkwrapFileAssetAttributeHandler() {
            super(NPM_SHRINKWRAP_FILE);
        }

        @Override
        @Nullable
        protected Shrinkwrap apply(final Resource resource) throws IOException {
            final ResourceFileAttributes attributes =
                    resource.attributes(ResourceFileAttributes.class);
            // The name test runs first, so NPM_RESOURCE only sees shrinkwrap candidates. Mapping
            // errors are IOExceptions and propagate to the caller.
            if (attributes.hierarchicalIdentifier().getName().equals("npm-shrinkwrap.json")
                    && NPM_RESOURCE.apply(attributes)) {
                return objectMapper.readValue(resource.content().openBufferedStream(), Shrinkwrap.class);
            } else {
                return null;
            }
        }
    }

    private static final class NpmPackageFileAssetAttributeHandler
    extends AssetAttributeHandler<Package> {
        private NpmPackageFileAssetAttributeHandler() {
            super(NPM_PACKAGE_FILE);
        }

        @Override
        @Nullable
        protected Package apply(final Resource resource) throws IOException {
            final ResourceFileAttributes attributes =
                    resource.attributes(ResourceFileAttributes.class);
            if (attributes.hierarchicalIdentifier().getName().equals("package.json")
                    && NPM_RESOURCE.apply(attributes)) {
                try {
                    return objectMapper.readValue(resource.content().openBufferedStream(), Package.class);
                } catch (final JsonMappingException e) {
                    // A package file that cannot be mapped because of a null value is skipped
                    if (e.getCause() instanceof NullPointerException) {
                        return null;
                    } else {
                        // Any mapping failure with another cause is rethrown unchanged.
                        throw e;
                    }
                }
            } else {
                return null;
            }
        }
    }

    private static final class NpmPackageListingAssetAttributeHandler
    extends AssetAttributeHandler<Package> {
        private NpmPackageListingAssetAttributeHandler() {
            super(NPM_PACKAGE_LISTING);
        }

        @Override
        @Nullable
        protected Package apply(final Resource resource) throws IOException {
            final ResourceFileAttributes attributes =
                    resource.attributes(ResourceFileAttributes.class);
            // Only directories that passed NPM_RESOURCE reach npm, so the process runs only for
            // local project folders that hold a package.json.
            if (attributes.isDirectory() && NPM_RESOURCE.apply(attributes)) {
                final Process npm;
                try {
                    final File directory = new File(attributes.hierarchicalIdentifier().toUri());
                    // The process runs in the project directory. A failure to start it returns
                    // null, and its standard output is parsed straight into Package, whose nested
                    // dependencies maps hold the printed tree.
                    npm = new ProcessBuilder("npm", "ls", "--json", "--long").directory(directory).start();
                } catch (final IOException e) {
                    // Looks like we were unable to find the NPM executable
                    return null;
                }

                // TODO: Get error output as well
                return objectMapper.readValue(new BufferedInputStream(npm.getInputStream()), Package.class);
            } else {
                return null;
            }
        }

    }

    /**
     * Public keys under which other code reads the three results. The package file and the npm
     * listing share the Package type but remain separate keys.
     */
    public static final Asset.Key<Shrinkwrap> NPM_SHRINKWRAP_FILE =
            new Asset.Key<Shrinkwrap>("Nodejs.NPM_SHRINKWRAP_FILE") {};
    public static final Asset.Key<Package> NPM_PACKAGE_FILE =
            new Asset.Key<Package>("Nodejs.NPM_PACKAGE_FILE") {};
    public static final Asset.Key<Package> NPM_PACKAGE_LISTING =
            new Asset.Key<Package>("Nodejs.NPM_PACKAGE_LISTING") {};

    private Nodejs() {}

    public static Nodejs create() {
        return new Nodejs();
    }

    /**
     * Each call builds a new handler; the handlers hold no per-resource state.
     */
    public AssetAttributeHandler<Shrinkwrap> npmShrinkwrapFile() {
        return new NpmShrinkwrapFileAssetAttributeHandler();
    }

    public AssetAttributeHandler<Package> npmPackageFile() {
        return new NpmPackageFileAssetAttributeHandler();
    }

    public AssetAttributeHandler<Package> npmPackageListing() {
        return new NpmPackageListingAssetAttributeHandler();
    }

}
