package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scanframework.HID;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A collection of exact match path predicates.
 */
public final class ExactMatchPaths {
    // @formatter:off
    private static final Set<String> DEBIAN_PACKAGE_PAYLOAD_NAMES = ImmutableSet.of(
            "data.tar",
            "data.tar.gz",
            "data.tar.bz2",
            "data.tar.lzma",
            "data.tar.xz");

    private static final Set<String> ALPINE_CONTROL_PACKAGE_NAMES = ImmutableSet.of(
            ".PKGINFO",
            ".pre-install",
            ".pre-upgrade",
            ".pre-deinstall",
            ".post-install",
            ".post-upgrade",
            ".post-deinstall"
            );
    // @formatter:on

    private static final CharMatcher HEX_DIGIT = CharMatcher.inRange('0', '9')
            .or(CharMatcher.inRange('a', 'f'))
            .or(CharMatcher.inRange('A', 'F'));

    /**
     * Predicates for matching HID by type
     *
     * See the Guava Predicates#compose() methods if you want to compose these with other predicates.
     */
    private enum HidPredicate implements Predicate<HID> {
        /**
         * Matches files inside .deb files
         **/
        DEBIAN_PACKAGE_CONTENTS {
            // Matches an entry whose container is a data.tar payload in the ar scheme, itself
            // inside something named *.deb.
            @Override
            public boolean apply(@Nonnull HID hid) {
                if (hid.hasContainer()) {
                    HID data = hid.getContainer();
                    if (data.hasContainer()
                            && data.getScheme().equalsIgnoreCase("ar")
                            && DEBIAN_PACKAGE_PAYLOAD_NAMES.contains(data.getName())) {
                        // Case-sensitive, so a name ending in .DEB does not match.
                        return data.getContainer().getName().endsWith(".deb");
                    }
                }
                return false;
            }
        },
        /**
         * Matches files inside apk files
         **/
        ALPINE_PACKAGE_CONTENTS {
            @Override
            public boolean apply(@Nonnull HID hid) {
                // Only direct tar entries of an .apk container match; deeper nesting does not.
                if (hid.getScheme().equalsIgnoreCase("tar") && hid.hasContainer()
                        && hid.getContainer().getName().endsWith(".apk")) {
                    String name = hid.getName();
                    // Excludes the listed control files and anything whose name starts with .SIGN.
                    return !ALPINE_CONTROL_PACKAGE_NAMES.contains(name) && !hid.getName().startsWith(".SIGN.");
                }
                return false;
            }
        },
        /**
         * Matches files inside layers in a docker image
         **/
        DOCKER_LAYER_CONTENTS {
            @Override
            public boolean apply(@Nonnull HID hid) {
                if (hid.hasContainer()) {
                    HID layer = hid.getContainer();
                    // Exact, case-sensitive name.
                    if (layer.getName().equals("layer.tar")) {
                        HID layerId = layer.getParent();
                        // The directory holding layer.tar must be named exactly 64 hex digits, in
                        // either case.
                        if (layerId.getName().length() == 64
                                && HEX_DIGIT.matchesAllOf(layerId.getName())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        },
        /**
         * Matches files inside RPM packages
         **/
        RPM_CONTENTS {
            @Override
            public boolean apply(@Nonnull HID hid) {
                // Any entry with the rpm scheme matches, regardless of what contains it.
                return hid.getScheme().equalsIgnoreCase("rpm");
            }
        };
    }

    private ExactMatchPaths() {
        // prevent instantiation
    }

    /**
     * @return A predicate matching a file contained inside a .deb file.
     */
    public static Predicate<HID> isDebianPackageContents() {
        // Each predicate is an enum constant, so the same stateless instance is returned every
        // time.
        return HidPredicate.DEBIAN_PACKAGE_CONTENTS;
    }

    /**
     * @return A predicate matching a file contained inside a .apk file.
     */
    public static Predicate<HID> isAlpinePackageContents() {
        return HidPredicate.ALPINE_PACKAGE_CONTENTS;
    }

    /**
     * @return A predicate matching a file contained inside a docker image layer.
     */
    public static Predicate<HID> isDockerLayerContents() {
        return HidPredicate.DOCKER_LAYER_CONTENTS;
    }

    /**
     * @return A predicate matching a file contained inside an RPM package.
     */
    public static Predicate<HID> isRpmContents() {
        return HidPredicate.RPM_CONTENTS;
    }
}
