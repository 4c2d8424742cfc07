package com.garnorio.scanframework;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import rx.functions.Func1;

/**
 * The folders a scan leaves out by default: version-control metadata.
 */
public final class AssetFilter {

    private static final Set<String> DEFAULT_EXCLUDED_FOLDERS = ImmutableSet.of(".git", ".svn", ".hg", ".bzr", "CVS", "_darcs");

    /**
     * Keeps an asset unless a default-excluded folder holds it, or it is one, inside an archive;
     * on disk the walk's filter takes care of them.
     */
    private static final Func1<Asset, Boolean> DEFAULT_EXCLUDES = new Func1<Asset, Boolean>() {
        @Override
        public Boolean call(final Asset asset) {
            boolean directory = asset.check(StandardAssetAttributes.IS_DIRECTORY);
            for (HID hid = asset.get(StandardAssetAttributes.HID); hid != null && hid.hasContainer();
                    hid = hid.getContainer(), directory = false) {
                final List<String> names = hid.getPathNames();
                final List<String> folders = directory || names.isEmpty() ? names : names.subList(0, names.size() - 1);
                if (!Collections.disjoint(folders, DEFAULT_EXCLUDED_FOLDERS)) {
                    return false;
                }
            }
            return true;
        }
    };

    private AssetFilter() {
    }

    public static Func1<Asset, Boolean> defaultExcludes() {
        return DEFAULT_EXCLUDES;
    }

    /**
     * The same folders as walk filter patterns, matching at any depth.
     */
    public static Iterable<String> defaultExcludePatterns() {
        return FluentIterable.from(DEFAULT_EXCLUDED_FOLDERS).transform(new com.google.common.base.Function<String, String>() {
            @Override
            public String apply(final String folder) {
                return folder + "/";
            }
        });
    }
}
