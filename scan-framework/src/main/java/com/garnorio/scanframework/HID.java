package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Hierarchical identifier: a path in a tree that may itself sit inside a file of another tree,
 * such as an entry of an archive. A plain file is {@code file:/dir/name}; an entry is written as
 * {@code SCHEME:CONTAINER#/path}, where the scheme names the archive format and the container is
 * the identifier of the archive, e.g. {@code zip:file:/dir/a.zip#/lib/b.txt}. Each container has a
 * root, the path {@code /}, whose parent is the container itself.
 */
public final class HID {

    private static final Splitter SLASH = Splitter.on('/').omitEmptyStrings();
    private static final Ordering<Iterable<String>> NAMES_ORDER = Ordering.<String>natural().lexicographical();

    /**
     * Compares level by level from the outermost container; a prefix sorts first, so every HID
     * comes after its ancestors and each subtree is contiguous.
     */
    private static final Ordering<HID> PRE_ORDER = new Ordering<HID>() {
        @Override
        public int compare(final HID left, final HID right) {
            final List<HID> leftLevels = left.levels();
            final List<HID> rightLevels = right.levels();
            for (int i = 0; i < Math.min(leftLevels.size(), rightLevels.size()); i++) {
                final HID l = leftLevels.get(i);
                final HID r = rightLevels.get(i);
                int result = NAMES_ORDER.compare(l.names, r.names);
                if (result == 0) {
                    result = l.scheme.compareTo(r.scheme);
                }
                if (result != 0) {
                    return result;
                }
            }
            return Integer.compare(leftLevels.size(), rightLevels.size());
        }
    };

    private final String scheme;
    @Nullable
    private final HID container;
    private final ImmutableList<String> names;

    private HID(final String scheme, @Nullable final HID container, final List<String> names) {
        this.scheme = scheme.toLowerCase(Locale.ENGLISH);
        this.container = container;
        this.names = ImmutableList.copyOf(names);
    }

    public static HID from(final Path path) {
        return from(path.toUri());
    }

    /**
     * Reads a hierarchical URI as a plain path and an opaque one as a path (its fragment, the root
     * when absent) inside the container named by its scheme-specific part. "." and ".." are
     * resolved, and a trailing '/' is dropped.
     */
    public static HID from(final URI uri) {
        checkArgument(uri.isAbsolute(), "not an absolute identifier: %s", uri);
        if (!uri.isOpaque()) {
            return new HID(uri.getScheme(), null, names(uri.getPath()));
        }
        try {
            return new HID(uri.getScheme(), from(new URI(uri.getSchemeSpecificPart())), names(uri.getFragment()));
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException("not a hierarchical identifier: " + uri, e);
        }
    }

    public static Ordering<HID> preOrder() {
        return PRE_ORDER;
    }

    private static List<String> names(@Nullable final String path) {
        final List<String> names = new ArrayList<>();
        for (final String name : SLASH.split(path != null ? path : "")) {
            if (name.equals("..")) {
                if (!names.isEmpty()) {
                    names.remove(names.size() - 1);
                }
            } else if (!name.equals(".")) {
                names.add(name);
            }
        }
        return names;
    }

    /** This HID and its containers, outermost first. */
    private List<HID> levels() {
        final List<HID> levels = new ArrayList<>();
        for (HID hid = this; hid != null; hid = hid.container) {
            levels.add(hid);
        }
        return Lists.reverse(levels);
    }

    /** The lower-case scheme: "file", or the format of the containing archive. */
    public String getScheme() {
        return scheme;
    }

    public boolean hasContainer() {
        return container != null;
    }

    @Nullable
    public HID getContainer() {
        return container;
    }

    /** Whether this is the root of its tree, the path "/". */
    public boolean isRoot() {
        return names.isEmpty();
    }

    /**
     * The enclosing folder; a root's parent is its container, or {@code null} for a root that has
     * none.
     */
    @Nullable
    public HID getParent() {
        return isRoot() ? container : new HID(scheme, container, names.subList(0, names.size() - 1));
    }

    /** The path within the container, starting with '/'. */
    public String getPath() {
        return "/" + Joiner.on('/').join(names);
    }

    /** The last name of the path, empty for a root. */
    public String getName() {
        return isRoot() ? "" : names.get(names.size() - 1);
    }

    /** The names of the path within the container, outermost first. */
    public List<String> getPathNames() {
        return names;
    }

    /**
     * The path of {@code other} below this HID without a leading '/', empty for this HID itself,
     * or {@code null} when other is not in the same tree at or below it.
     */
    @Nullable
    public String getRelativizedPath(final HID other) {
        if (!scheme.equals(other.scheme) || !Objects.equals(container, other.container)
                || other.names.size() < names.size() || !other.names.subList(0, names.size()).equals(names)) {
            return null;
        }
        return Joiner.on('/').join(other.names.subList(names.size(), other.names.size()));
    }

    public URI toUri() {
        try {
            return container == null
                    ? new URI(scheme, null, getPath(), null)
                    : new URI(scheme, container.toUri().toString(), getPath());
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HID)) {
            return false;
        }
        final HID other = (HID) obj;
        return scheme.equals(other.scheme) && Objects.equals(container, other.container) && names.equals(other.names);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, container, names);
    }

    @Override
    public String toString() {
        return toUri().toString();
    }
}
