/*
 * Parses a Bundler lockfile, read as UTF-8, into its sources, top-level dependencies, locked
 * specifications, platforms, Ruby version and Bundler version. LockfileParser does all the work in
 * its constructor, one line at a time. A section header line points the state field at one of
 * several line consumers, each indented line after it goes to that consumer, and a blank line ends
 * the section. In a source section, option lines collect into a map until the "  specs:" line
 * builds a Source from them; spec lines after that become LazySpecifications bound to that source.
 * Every GEM section feeds one shared Rubygems aggregate, which is appended to sources at the end.
 * Pinned DEPENDENCIES entries are linked to a source only through specs already parsed, so that
 * linking depends on the specs coming first.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.garnorio.scan.fsscanner.scan.ruby.Gem.Platform;
import com.garnorio.scan.fsscanner.scan.ruby.Gem.Version;
import com.garnorio.scan.fsscanner.scan.ruby.RubyUtil.Consumer;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Bundler {
    /**
     * Adds the source that a pinned DEPENDENCIES entry (one with a trailing "!") resolves to; it
     * stays null for unpinned entries and for bundler itself.
     */
    static class Dependency extends Gem.Dependency {
        Source source;

        Dependency(final String name, final List<String> version) {
            super(name, version);
        }
    }

    /**
     * One locked gem from a specs block; hashCode and equals delegate to the cached Identifier, so
     * two specs that differ only in source or dependencies are equal.
     */
    static class LazySpecification {
        String name;
        Gem.Version version;
        List<Gem.Dependency> dependencies;
        Gem.Platform platform;
        Source source;
        /**
         * Built on the first identifier() call and then reused, so name, version and platform must
         * be final by then; later changes to them would not reach the identifier.
         */
        private Identifier _identifier;

        // Identity is name, version and platform only; source and dependencies are ignored.
        static class Identifier implements Comparable<Identifier> {
            private final String name;
            private final Version version;
            private final String platformString;

            private Identifier(final String name, final Version version, final Object source,
                    final Platform platform, final Object dependencies) {
                this.name = name;
                this.version = version;
                this.platformString = platformString(platform);
            }

            /**
             * RUBY maps to the empty string, so in compareTo a generic spec sorts before any
             * platform-specific variant of the same name and version. The platform must be
             * non-null, since toString is called before the comparison.
             */
            private String platformString(final Platform platform) {
                String platformString = platform.toString();
                platformString = Objects.equals(platform, Platform.RUBY) ? "" : platformString;
                return platformString;
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.name, this.version, this.platformString);
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj instanceof Identifier) {
                    final Identifier other = (Identifier) obj;
                    return Objects.equals(this.name, other.name)
                            && Objects.equals(this.version, other.version)
                            && Objects.equals(this.platformString, other.platformString);
                } else {
                    return false;
                }
            }

            /**
             * This order is the iteration order of specs once getResult turns the map into a
             * TreeMap: by name, then by version, then by platform string.
             */
            @Override
            public int compareTo(final Identifier other) {
                return ComparisonChain.start()
                        .compare(this.name, other.name).compare(this.version, other.version)
                        .compare(this.platformString, other.platformString).result();
            }

        }

        /**
         * Used by parseSpec, which sets source afterwards; this is harmless because source is not
         * part of the identity.
         */
        LazySpecification(final String name, final Version version, final Platform platform) {
            this(name, version, platform, null);
        }

        LazySpecification(final String name, final Version version, final Platform platform,
                final Source source) {
            this.name = name;
            this.version = version;
            this.dependencies = new ArrayList<>();
            this.platform = platform;
            this.source = source;
        }

        Identifier identifier() {
            if (this._identifier == null) {
                this._identifier = new Identifier(this.name, this.version,
                        this.source, this.platform,
                        this.dependencies);
            }
            return this._identifier;
        }

        @Override
        public int hashCode() {
            return identifier().hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof LazySpecification) {
                final LazySpecification other = (LazySpecification) obj;
                return identifier().equals(other.identifier());
            } else {
                return false;
            }
        }

        /**
         * Mirrors the lockfile spec line: for a version printing as 1.2 and a platform printing as
         * java, the result is "foo (1.2-java)"; a null or RUBY platform gives "foo (1.2)".
         */
        @Override
        public String toString() {
            if ((this.platform != null) && !this.platform.equals(Platform.RUBY)) {
                return String.format("%s (%s-%s)", this.name, this.version, this.platform);
            } else {
                return String.format("%s (%s)", this.name, this.version);
            }
        }
    }

    static class Plugin {
        /**
         * Keeps an immutable copy of all lock options; uri falls back to a fixed default URI when
         * no usable "uri" option is present.
         */
        static class DummyPluginSource extends Source {
            String uri;

            Map<String, Object> options;

            private DummyPluginSource(final Map<String, Object> options) {
                this.options = ImmutableMap.copyOf(options);
                this.uri = RubyUtil.s(options.get("uri")).or("http://example.com/bundler-plugin");
            }
        }

        /**
         * The arguments are evaluated left to right, so "remote" is already removed from the
         * caller's map before merge runs and re-stores its value under "uri". The map must
         * therefore be mutable; the parser passes its LinkedHashMap.
         */
        static Source sourceFromLock(final Map<String, Object> options) {
            return new DummyPluginSource(RubyUtil.merge(options, "uri", options.remove("remote")));
        }
    }

    static class Source {
        /**
         * Holds an ordered list of remote URIs with no duplicates, all normalized to end in "/".
         */
        static class Rubygems extends Source {
            List<URI> remotes = new ArrayList<>();

            Rubygems() {
                this(ImmutableMap.<String, Object> of());
            }

            /**
             * Remotes are added in the reverse of their listed order; addRemote drops any that
             * repeat after normalization.
             */
            Rubygems(final Map<String, Object> options) {
                for (final Object r : Lists.reverse(RubyUtil.Array(options.get("remotes")))) {
                    this.addRemote(r);
                }
            }

            static Rubygems fromLock(final Map<String, Object> options) {
                return new Rubygems(options);
            }

            void addRemote(final Object source) {
                final URI uri = normalizeUri(source);
                if (!this.remotes.contains(uri)) {
                    this.remotes.add(uri);
                }
            }

            /**
             * Appends a trailing "/" when it is missing, then requires a scheme. A relative input
             * such as "gems" fails the check, and malformed syntax fails in URI.create; both throw
             * IllegalArgumentException.
             */
            private URI normalizeUri(final Object uri) {
                String uriString = uri.toString();
                uriString = uriString.endsWith("/") ? uriString : uriString + '/';
                final URI uriResult = URI.create(uriString);
                Preconditions.checkArgument(uriResult.isAbsolute(),
                        "The source must be an absolute URI");
                return uriResult;
            }
        }

        static class Path extends Source {
            java.nio.file.Path path;
            String name;

            String version;

            Map<String, Object> options;

            /**
             * Only absolute paths are normalized; a relative one such as "./a/../b" is kept as
             * written. This matters because equals compares the Path objects.
             */
            Path(final Map<String, Object> options) {
                this.options = ImmutableMap.copyOf(options);
                if (options.containsKey("path")) {
                    this.path = Paths.get(RubyUtil.s(options.get("path")).get());
                    if (this.path.isAbsolute()) {
                        this.path = this.path.normalize();
                    }
                }
                this.name = RubyUtil.s(options.get("name")).orNull();// NOPMD
                this.version = RubyUtil.s(options.get("version")).orNull();// NOPMD
            }

            static Path fromLock(final Map<String, Object> options) {
                return new Path(RubyUtil.merge(options, "path", options.remove("remote")));
            }

            /**
             * Identity is path and version only; name and options are ignored.
             */
            @Override
            public int hashCode() {
                return Objects.hash(this.path, this.version);
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj instanceof Path) {
                    final Path other = (Path) obj;
                    return Objects.equals(this.path, other.path)
                            && Objects.equals(this.version, other.version);
                } else {
                    return false;
                }
            }
        }

        /**
         * Because Git extends Path, the "instanceof Source.Path" check in parseDependency also
         * matches git sources, so their name and version can be overwritten as well.
         */
        static class Git extends Source.Path {
            String uri;
            String ref;// NOPMD
            String branch;// NOPMD

            Boolean submodules;// NOPMD

            /**
             * super(options) first runs Path's handling of "path", "name" and "version"; Git then
             * overwrites name and version from a lazy view whose ref, branch, tag and revision
             * values are turned into strings.
             */
            Git(Map<String, Object> options) {
                super(options);
                options = Maps.transformEntries(options,
                        new Maps.EntryTransformer<String, Object, Object>() {
                            @Override
                            public Object transformEntry(final String key, final Object value) {
                                return ImmutableSet.of("ref", "branch", "tag", "revision")
                                        .contains(key) ? value.toString() : value;
                            }
                        });

                this.uri = RubyUtil.s(options.get("uri")).or("");
                this.branch = RubyUtil.s(options.get("branch")).orNull();// NOPMD
                // Precedence is ref, then branch, then tag, then "master". For example, options
                // {branch: "dev", tag: "v1"} give ref "dev" and branch "dev".
                this.ref = RubyUtil.s(options.get("ref"))
                        .or(RubyUtil.s(options.get("branch")))
                        .or(RubyUtil.s(options.get("tag")))
                        .or("master");
                this.submodules = RubyUtil.b(options.get("submodules")).orNull();// NOPMD
                this.name = RubyUtil.s(options.get("name")).orNull();// NOPMD
                // Takes any value's string form, trims it and replaces each "-" with ".pre."; for
                // example, "1.0-beta" becomes "1.0.pre.beta".
                this.version = RubyUtil.o(options.get("version")).transform(Functions.toStringFunction())// NOPMD
                        .transform(new Function<String, String>() {
                            @Override
                            public String apply(final String input) {
                                return input.trim().replace("-", ".pre.");
                            }
                        }).orNull();

            }

            static Git fromLock(final Map<String, Object> options) {
                return new Git(RubyUtil.merge(options, "uri", options.remove("remote")));
            }

            /**
             * Ignores the inherited path and agrees with equals. The GIT branch of parseSource
             * relies on this equality to reuse an earlier Git source built from identical options.
             */
            @Override
            public int hashCode() {
                return Objects.hash(this.uri, this.ref, this.branch, this.name, this.version, this.submodules);
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj instanceof Git) {
                    final Git other = (Git) obj;
                    return Objects.equals(this.uri, other.uri)
                            && Objects.equals(this.ref, other.ref)
                            && Objects.equals(this.branch, other.branch)
                            && Objects.equals(this.name, other.name)
                            && Objects.equals(this.version, other.version)
                            && Objects.equals(this.submodules, other.submodules);
                } else {
                    return false;
                }
            }

        }
    }

    /**
     * All parsing happens in the constructor; the public fields hold the results once it returns.
     */
    static class LockfileParser {
        List<Source> sources;
        List<Dependency> dependencies;
        Map<LazySpecification.Identifier, LazySpecification> specs;
        List<Platform> platforms;

        Gem.Version bundlerVersion;
        String rubyVersion;

        /**
         * Headers must match a whole line exactly, with no indentation and no trailing text.
         */
        private static final String BUNDLED = "BUNDLED WITH";
        private static final String DEPENDENCIES = "DEPENDENCIES";
        private static final String PLATFORMS = "PLATFORMS";
        private static final String RUBY = "RUBY VERSION";

        private static final String GIT = "GIT";
        private static final String GEM = "GEM";
        private static final String PATH = "PATH";
        private static final String PLUGIN = "PLUGIN SOURCE";

        private static final String SPECS = "  specs:";

        private static final Pattern OPTIONS = Pattern.compile("^  ([a-z]+): (.*)$", Pattern.CASE_INSENSITIVE);
        private static final Set<String> SOURCE = ImmutableSet.of(GIT, GEM, PATH, PLUGIN);

        /**
         * GIT, GEM and PATH share their names with the header strings, so TYPES.valueOf(type)
         * works for them; "PLUGIN SOURCE" has no matching constant, which is why parseSource calls
         * Plugin.sourceFromLock directly.
         */
        private enum TYPES {
            GIT, GEM, PATH, PLUGIN;

            public Source fromLock(final Map<String, Object> opts) {
                switch (this) {
                case GIT:
                    return Source.Git.fromLock(opts);
                case GEM:
                    return Source.Rubygems.fromLock(opts);
                case PATH:
                    return Source.Path.fromLock(opts);
                case PLUGIN:
                    return Plugin.sourceFromLock(opts);
                default:
                    return null;
                }
            }
        }

        /**
         * The consumer for the current section, or null when no section is active; while it is
         * null, non-header lines are ignored.
         */
        private Consumer<String> state;

        /**
         * Field initializers run before this body, so every consumer exists before the first line
         * is read. rubygemsAggregate is assigned here because GEM sections write into it.
         */
        LockfileParser(final InputStream lockfile) throws IOException {

            this.platforms = new ArrayList<>();
            this.sources = new ArrayList<>();
            this.dependencies = new ArrayList<>();

            this.specs = new LinkedHashMap<>();
            this.rubygemsAggregate = new Source.Rubygems();

            CharStreams.readLines(new InputStreamReader(lockfile, StandardCharsets.UTF_8),
                    new LineProcessor<Void>() {
                        @Override
                        public boolean processLine(final String line) throws IOException {
                            // A line made up solely of one merge-conflict marker aborts the parse
                            // with an IOException, and the constructor throws.
                            if (line
                                    .matches("<<<<<<<|=======|>>>>>>>|\\|\\|\\|\\|\\|\\|\\|")) {
                                throw new IOException("Your lockfile contains merge conflicts.");
                            }
                            // A source header both switches the state and is passed to
                            // parseSource, which resets opts and records the type; the other
                            // headers carry no data on their own line.
                            if (SOURCE.contains(line)) {
                                state = parseSource;
                                parseSource.accept(line);
                            } else if (line.equals(DEPENDENCIES)) {
                                state = parseDependency;
                            } else if (line.equals(PLATFORMS)) {
                                state = parsePlatform;
                            } else if (line.equals(RUBY)) {
                                state = parseRuby;
                            } else if (line.equals(BUNDLED)) {
                                state = parseBundledWith;
                            } else if (CharMatcher.WHITESPACE.matchesAllOf(line)) {
                                state = null;
                            } else if (state != null) {
                                state.accept(line);
                            }
                            return true;
                        }

                        @Override
                        public Void getResult() {
                            // Runs after the last line. The aggregate goes last in sources even
                            // when no GEM section was seen. Specs are re-sorted by Identifier,
                            // dropping insertion order; entries with the same identifier were
                            // already merged by put.
                            sources.add(rubygemsAggregate);
                            specs = new TreeMap<>(specs);
                            return null;
                        }
                    });
        }

        /**
         * These fields are set and read only by the consumers during the constructor. Because a
         * source header always reaches parseSource first, type and opts are set before any option
         * or specs line of that section.
         */
        private Source.Rubygems rubygemsAggregate;

        private String type;

        private Source currentSource;

        private Map<String, Object> opts;

        private LazySpecification currentSpec;

        private final Consumer<String> parseSource = new Consumer<String>() {

            @Override
            public void accept(final String line) {
                Matcher options = null;
                // The "  specs:" line builds the source from the collected options. PATH and
                // PLUGIN add a new source each time. GIT reuses an equal existing source so
                // repeated sections share one instance. GEM merges its remotes into the shared
                // aggregate.
                if (line.equals(SPECS)) {
                    switch (type) {
                    case PATH:
                        currentSource = TYPES.valueOf(type).fromLock(opts);
                        sources.add(currentSource);
                        break;
                    case GIT:
                        currentSource = TYPES.valueOf(type).fromLock(opts);
                        if (sources.contains(currentSource)) {
                            currentSource = sources.get(sources.indexOf(currentSource));
                        } else {
                            sources.add(currentSource);
                        }
                        break;
                    case GEM:
                        for (final Object url : RubyUtil.Array(opts.get("remote"))) {
                            rubygemsAggregate.addRemote(url);
                        }
                        currentSource = rubygemsAggregate;
                        break;
                    case PLUGIN:
                        currentSource = Plugin.sourceFromLock(opts);
                        sources.add(currentSource);
                        break;
                    }
                } else if ((options = OPTIONS.matcher(line)).matches()) {
                    // Only the exact values "true" and "false" become Booleans; every other value
                    // stays a string.
                    Object value = options.group(2);
                    if (value.equals("true")) {
                        value = Boolean.TRUE;
                    }
                    if (value.equals("false")) {
                        value = Boolean.FALSE;
                    }
                    final String key = options.group(1);

                    // A repeated key collects its values into a list; for example, two remote
                    // lines "a" and "b" give remote = [a, b]. This needs the list from
                    // RubyUtil.Array to support add.
                    if (opts.containsKey(key)) {
                        opts.put(key, RubyUtil.Array(opts.get(key)));
                        ((List<Object>) opts.get(key)).add(value);
                    } else {
                        opts.put(key, value);
                    }
                } else if (SOURCE.contains(line)) {
                    currentSource = null;
                    opts = new LinkedHashMap<>();
                    type = line;
                } else {
                    // Any remaining line, such as a four-space spec or six-space dependency line,
                    // goes to parseSpec.
                    parseSpec.accept(line);
                }
            }
        };

        /**
         * The name is matched lazily and cannot start with a space, so the indentation is exact.
         * The version stops at the first "-", and the platform takes the rest. For example, "
         * nokogiri (1.10.9-x86_64-linux)" gives name "nokogiri", version "1.10.9" and platform
         * "x86_64-linux".
         */
        private static final String NAME_VERSION = "(?! )(.*?)(?: \\(([^-]*)(?:-(.*))?\\))?";

        private static final Pattern NAME_VERSION_2 = Pattern
                .compile("^ {2}" + NAME_VERSION + "(!)?$");

        private static final Pattern NAME_VERSION_4 = Pattern
                .compile("^ {4}" + NAME_VERSION + "$");

        private static final Pattern NAME_VERSION_6 = Pattern
                .compile("^ {6}" + NAME_VERSION + "$");

        private final Consumer<String> parseDependency = new Consumer<String>() {

            @Override
            public void accept(final String line) {
                Matcher dependency;
                if ((dependency = NAME_VERSION_2.matcher(line)).matches()) {
                    final String name = dependency.group(1);
                    final String versionString = dependency.group(2);
                    // Group 4 is the trailing "!"; for example, "  mygem!" gives name "mygem",
                    // pinned true and no version.
                    final boolean pinned = dependency.group(4) != null;
                    // "(~> 5.0, >= 5.0.1)" splits into ["~> 5.0", ">= 5.0.1"].
                    final List<String> version = (versionString != null)
                            ? Splitter.on(',').trimResults().splitToList(versionString) : null;
                    final Dependency dep = new Dependency(name, version);
                    // Looks up the last spec seen so far with this name. specs still keeps
                    // insertion order at this point; if no spec matches, the source stays null.
                    if (pinned && !dep.name.equals("bundler")) {
                        final FluentIterable<LazySpecification> spec = FluentIterable.from(
                                specs.values()).filter(new Predicate<LazySpecification>() {
                            @Override
                            public boolean apply(final LazySpecification v) {
                                return v.name.equals(dep.name);
                            }
                        });

                        dep.source = spec.last()
                                .transform(new Function<LazySpecification, Source>() {

                                    @Override
                                    public Source apply(final LazySpecification input) {
                                        return input.source;
                                    }
                                })
                                .orNull();
                        // A single exact constraint such as "= 1.2" on a path or git source writes
                        // the name and version into that shared source object. This changes its
                        // equals and hashCode for every list that holds it.
                        if ((version != null)
                                && (version.size() == 1)
                                && dep.source instanceof Source.Path) {
                            final Matcher exact = Pattern.compile("^\\s*= (.+)\\s*")
                                    .matcher(Iterables.getOnlyElement(version));
                            if (exact.matches()) {
                                ((Source.Path) dep.source).name = name;
                                ((Source.Path) dep.source).version = exact.group(1);
                            }
                        }
                    }
                    dependencies.add(dep);
                }
            }
        };

        private final Consumer<String> parseSpec = new Consumer<String>() {

            @Override
            public void accept(final String line) {
                Matcher spec;
                // A spec line creates a LazySpecification bound to the current source; a later
                // line with the same name, version and platform replaces the stored value.
                // Six-space dependency lines must follow a spec line, because they are added to
                // currentSpec.
                if ((spec = NAME_VERSION_4.matcher(line)).matches()) {
                    final String name = spec.group(1);
                    final String versionString = spec.group(2);
                    final String platformString = spec.group(3);
                    final Version version = new Gem.Version(versionString);
                    final Platform platform = Gem.Platform._new(platformString);
                    currentSpec = new LazySpecification(name, version, platform);
                    currentSpec.source = currentSource;
                    specs.put(currentSpec.identifier(), currentSpec);
                } else if ((spec = NAME_VERSION_6.matcher(line)).matches()) {
                    final String name = spec.group(1);
                    final String versionString = spec.group(2);
                    // Constraints on a nested dependency are split the same way as top-level ones;
                    // a platform suffix, if present, is ignored.
                    final List<String> version = (versionString != null)
                            ? Splitter.on(',').trimResults().splitToList(versionString) : null;
                    final Gem.Dependency dep = new Gem.Dependency(name, version);
                    currentSpec.dependencies.add(dep);
                }
            }

        };

        /**
         * Takes any two-space-indented line whole as a platform string.
         */
        private static final Pattern PLATFORM_2 = Pattern.compile("^  (.*)$");

        private final Consumer<String> parsePlatform = new Consumer<String>() {

            @Override
            public void accept(final String line) {
                Matcher platform;
                if ((platform = PLATFORM_2.matcher(line)).matches()) {
                    platforms.add(Gem.Platform._new(platform.group(1)));
                }
            }
        };

        private final Consumer<String> parseBundledWith = new Consumer<String>() {

            @Override
            public void accept(String line) {
                line = line.trim();
                // Only a string that Gem.Version.correct accepts is recorded, so a malformed value
                // leaves bundlerVersion as it was; a later valid line overwrites an earlier one.
                if (Gem.Version.correct(line)) {
                    bundlerVersion = Gem.Version.create(line);
                }
            }
        };

        private final Consumer<String> parseRuby = new Consumer<String>() {
            @Override
            public void accept(final String line) {
                // Each line of the section overwrites the previous one, so the last line wins; the
                // value is stored trimmed and is not parsed.
                rubyVersion = line.trim();
            }
        };
    }
}
