package com.garnorio.rxfiles.file;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Exclusion rules for a walk below one root, written like ignore-file patterns: a pattern ending in
 * '/' only matches directories, a pattern holding a '/' is anchored at the folder its rule belongs
 * to (the root, or the folder of a per-directory file), any other pattern matches a name at any
 * depth; '*', '?', '[...]' and '**' are globs. Whatever lies below an excluded directory is
 * excluded too. Every pattern first passes through the pattern function, which may replace it by
 * any number of patterns, or drop it.
 */
public final class Filter {

    /** One compiled exclusion pattern. */
    private static final class Rule {
        private final Pattern regex;
        private final boolean anchored;
        private final boolean directoryOnly;

        private Rule(String pattern) {
            this.directoryOnly = pattern.endsWith("/");
            String glob = CharMatcher.is('/').trimTrailingFrom(pattern);
            this.anchored = glob.indexOf('/') >= 0;
            this.regex = toRegex(CharMatcher.is('/').trimLeadingFrom(glob));
        }

        /** Tests the path made of the given names below the rule's folder. */
        private boolean matches(List<String> names) {
            String subject = anchored ? Joiner.on('/').join(names) : names.get(names.size() - 1);
            return regex.matcher(subject).matches();
        }
    }

    private static final Function<String, Iterable<String>> AS_IS = new Function<String, Iterable<String>>() {
        @Override
        public Iterable<String> apply(String pattern) {
            return Collections.singleton(pattern);
        }
    };

    private final Path root;
    private final Function<String, Iterable<String>> patternFunction;
    private final List<Rule> excludes = new CopyOnWriteArrayList<>();
    private final List<String> perDirectoryFileNames = new CopyOnWriteArrayList<>();
    /** The rules of each per-directory file read so far, empty for a file that does not exist. */
    private final LoadingCache<Path, List<Rule>> perDirectoryRules = CacheBuilder.newBuilder().maximumSize(4096)
            .build(new CacheLoader<Path, List<Rule>>() {
                @Override
                public List<Rule> load(Path file) throws IOException {
                    return Files.isRegularFile(file) ? read(file) : ImmutableList.<Rule>of();
                }
            });

    private Filter(Path root, Function<String, Iterable<String>> patternFunction) {
        this.root = root.toAbsolutePath().normalize();
        this.patternFunction = Preconditions.checkNotNull(patternFunction);
    }

    /** A filter below root that takes every pattern as it is given. */
    public static Filter create(Path root) {
        return create(root, AS_IS);
    }

    public static Filter create(Path root, Function<String, Iterable<String>> patternFunction) {
        return new Filter(root, patternFunction);
    }

    /** Excludes what the pattern matches, relative to the root. */
    public void exclude(String pattern) {
        excludes.addAll(compile(pattern));
    }

    /**
     * Excludes the patterns listed in a file, one a line, relative to the root; blank lines and
     * lines starting with '#' are skipped.
     */
    public void excludeFrom(Path file) throws IOException {
        excludes.addAll(read(file));
    }

    /**
     * Makes a file of the given name in any folder of the tree exclude the patterns it lists,
     * relative to that folder.
     */
    public void excludePerDirectory(String fileName) {
        perDirectoryFileNames.add(Preconditions.checkNotNull(fileName));
    }

    /** A matcher accepting the paths this filter keeps; paths outside the root are kept. */
    public PathMatcher asPathMatcher() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return !isExcluded(path.toAbsolutePath().normalize());
            }
        };
    }

    private boolean isExcluded(final Path path) {
        if (!path.startsWith(root) || path.equals(root)) {
            return false;
        }
        List<String> names = new ArrayList<>();
        for (Path name : root.relativize(path)) {
            names.add(name.toString());
        }
        Supplier<Boolean> isDirectory = Suppliers.memoize(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return Files.isDirectory(path);
            }
        });
        if (matchesAny(excludes, names, isDirectory)) {
            return true;
        }
        // The folders that may hold a per-directory file are the root and each folder below it
        // down to the path's parent; their rules see the path relative to themselves.
        Path folder = root;
        for (int i = 0; i < names.size(); i++) {
            for (String fileName : perDirectoryFileNames) {
                if (matchesAny(perDirectoryRules.getUnchecked(folder.resolve(fileName)),
                        names.subList(i, names.size()), isDirectory)) {
                    return true;
                }
            }
            folder = folder.resolve(names.get(i));
        }
        return false;
    }

    /**
     * Each leading part of the names is tried, since all but the last are directories whose
     * exclusion covers the path.
     */
    private static boolean matchesAny(List<Rule> rules, List<String> names, Supplier<Boolean> isDirectory) {
        for (Rule rule : rules) {
            for (int end = 1; end <= names.size(); end++) {
                if (rule.matches(names.subList(0, end))
                        && (!rule.directoryOnly || end < names.size() || isDirectory.get())) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Rule> read(Path file) throws IOException {
        List<Rule> rules = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = CharMatcher.whitespace().trimTrailingFrom(line);
            if (!line.isEmpty() && !line.startsWith("#")) {
                rules.addAll(compile(line));
            }
        }
        return rules;
    }

    private List<Rule> compile(String pattern) {
        List<Rule> rules = new ArrayList<>();
        for (String result : patternFunction.apply(pattern)) {
            rules.add(new Rule(result));
        }
        return rules;
    }

    private static Pattern toRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else if (c == '[' && glob.indexOf(']', i + 2) > 0) {
                int close = glob.indexOf(']', i + 2);
                String set = glob.substring(i + 1, close);
                regex.append('[').append(set.startsWith("!") ? "^" + set.substring(1) : set).append(']');
                i = close;
            } else {
                regex.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
            }
        }
        return Pattern.compile(regex.toString());
    }
}
