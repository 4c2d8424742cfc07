/*
 * Models RubyGems dependency specs, platforms and version numbers for the Ruby scanner. Platform
 * builds cpu, os and version parts from an arch string, a list or another Platform, and compares
 * platforms by those three parts. For the os name it looks up a table of known systems through
 * RubyUtil.caseOn. Version checks a version string against a pattern and canonicalizes it. It
 * interns instances in a shared concurrent map through create, and orders versions segment by
 * segment using a lazily cached split into numbers and letter runs. Dependency only pairs a gem
 * name with its version constraints.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versions and Platforms.
 */
class Gem {

    /**
     * Dependency specification contains a gem and one or more versions.
     */
    static class Dependency {

        String name;
        /**
         * Each entry is one requirement string; the constructor stores the list reference it is
         * given.
         */
        List<String> version;

        Dependency(final String name, final List<String> version) {
            this.name = name;
            this.version = version;
        }

    }

    /**
     * Platform is a generalization of Architecture that also takes into account
     * the operating system. Example platforms are ruby, linux-x86,
     * macruby, darwin. Gem::Platform::CURRENT represents the platform of the
     * ruby interpreter.
     */
    static class Platform {

        /**
         * Any of the three may be null; toString skips nulls, while equals and hashCode compare
         * all three positions, so a missing part still counts toward identity.
         */
        String cpu, os, version;

        /**
         * The platform of the running interpreter.
         */
        static final Platform local = new Platform(RubyUtil.CONFIG().get("arch"));

        /**
         * Has all three parts null; only its toString differs, printing ruby where an all-null
         * platform would print an empty string.
         */
        static final Platform RUBY = new Platform() {
            public String toString() {
                return "ruby";
            }
        };

        /**
         * Used as a marker: _new compares against it by identity and returns local instead, and
         * its own parts are all null.
         */
        static final Platform CURRENT = new Platform();


        /**
         * DSL sugar.
         *
         * @param arch the platform to parse into an object.
         *
         * @return the local platform for "current", RUBY for null, empty or "ruby", result of constructor otherwise.
         */
        static Platform _new(final Object arch) {
            // The identity check on CURRENT comes first, so passing the marker or the string
            // current both yield the interpreter platform.
            if (arch == CURRENT || Objects.equals(arch, "current")) {
                return local;
            }
            // Compared against RUBY.toString(), the literal ruby; any other value goes to the
            // constructor, which accepts only a String, an Iterable or a Platform.
            if (arch == RUBY || arch == null || arch.equals("") || arch.equals(RUBY.toString())) {
                return RUBY;
            }
            return new Platform(arch);
        }

        /**
         * Used only for the RUBY and CURRENT markers and leaves every part null.
         */
        private Platform() {
        }

        /**
         * A platform instance.
         * <p>
         *  When given a string, this constructor parses the expected arch format into its cpu, os and version
         *  components.
         * </p>
         *
         * @param object the platform to parse into an object.
         *
         * @throws java.lang.IllegalArgumentException if the argument is not a string, list, or platform
         */
        Platform(final Object object) {
            // Elements 0, 1 and 2 become cpu, os and version; a shorter iterable leaves the
            // missing parts null, and non-string elements are turned into strings with toString.
            if (object instanceof Iterable) {
                cpu = Objects.toString(Iterables.get((Iterable<?>) object, 0, null), null);
                os = Objects.toString(Iterables.get((Iterable<?>) object, 1, null), null);
                version = Objects.toString(Iterables.get((Iterable<?>) object, 2, null), null);
            } else if (object instanceof String) {
                // Split on '-' into a mutable list so parts can be taken off both ends;
                // x86_64-linux gives [x86_64, linux].
                LinkedList<String> arch = new LinkedList<>(Splitter.on('-').splitToList((String) object));
                /* rework os-version if has non-digit version, e.g. linux-gnu-eabihf */
                if (arch.size() > 2 && CharMatcher.DIGIT.matchesNoneOf(arch.getLast())) {
                    // Joins the last two parts back together, so with three or more parts and a
                    // digit-free last part that tail stays on the os, e.g. [arm, linux, gnueabihf]
                    // becomes [arm, linux-gnueabihf].
                    String extra = arch.removeLast();
                    arch.add(arch.removeLast() + '-' + extra);
                }
                // The first part is always taken as cpu, even for a single-part string; the
                // lone-part case below moves it back to the os.
                cpu = arch.removeFirst();
                // canonicalize cpu x86
                if (cpu.matches("i\\d86")) {
                    // Any iN86 cpu such as i386 or i686 is stored as x86.
                    cpu = "x86";
                }
                // Exactly two remaining parts with a numeric last one become os and version
                // directly, skipping the table: universal-darwin-8 gives cpu universal, os darwin,
                // version 8, and an arch such as amd64-java-17 gives os java, version 17.
                if (arch.size() == 2 && Pattern.compile("^\\d+(\\.\\d+)?$").matcher(arch.getLast()).matches()) {
                    os = arch.removeFirst();
                    version = arch.removeFirst();
                } else {
                    if (arch.isEmpty()) {
                        // a lone part such as "java" is the os, with no cpu
                        arch.add(cpu);
                        cpu = null;
                    }
                    // Only the first remaining part is read here; any further parts are left
                    // unread.
                    os = arch.removeFirst();
                    // Each pattern must match the whole os string, because the evaluator uses
                    // Matcher.matches, and the first match wins. The function fills $n from the
                    // groups, so darwin10 gives [darwin, 10], plain darwin gives [darwin, null],
                    // and an os matching no case gives [unknown, null].
                    String[] osAndVersion = RubyUtil.<String[]>caseOn(os)
                    .when("aix(\\d+)?").then(RubyUtil.m("aix", "$1"))
                    .when("cygwin").then(RubyUtil.m("cygwin", null))
                    .when("darwin(\\d+)?").then(RubyUtil.m("darwin", "$1"))
                    .when("^macruby$").then(RubyUtil.m("macruby", null))
                    .when("freebsd(\\d+)?").then(RubyUtil.m("freebsd", "$1"))
                    .when("hpux(\\d+)?").then(RubyUtil.m("hpux", "$1"))
                    .when("^java$", "^jruby$").then(RubyUtil.m("java", null))
                    .when("^java([\\d.]*)").then(RubyUtil.m("java", "$1"))
                    .when("^dalvik(\\d+)?$").then(RubyUtil.m("dalvik", "$1"))
                    .when("^dotnet$").then(RubyUtil.m("dotnet", null))
                    .when("^dotnet([\\d.]*)").then(RubyUtil.m("dotnet", "$1"))
                    .when("linux").then(RubyUtil.m("linux", null))
                    .when("mingw32").then(RubyUtil.m("mingw32", null))
                    .when("(mswin\\d+)(\\_(\\d+))?").then(new Function<Matcher, String[]>() {
                        @Override
                        public String[] apply(Matcher input) {
                            // Only this case writes the fields itself, so it can set cpu to x86
                            // when a single-part string left cpu null and the os ends in 32:
                            // mswin32 gives cpu x86, os mswin32; x86-mswin32_60 gives os mswin32,
                            // version 60.
                            os = input.group(1);
                            version = input.group(3);
                            if (cpu == null && os.endsWith("32")) {
                                cpu = "x86";
                            }
                            return new String[] { os, version };
                        }
                    })
                    .when("netbsdelf").then(RubyUtil.m("netbsdelf", null))
                    .when("openbsd(\\d+\\.\\d+)?").then(RubyUtil.m("openbsd", "$1"))
                    .when("bitrig(\\d+\\.\\d+)?").then(RubyUtil.m("bitrig", "$1"))
                    .when("solaris(\\d+\\.\\d+)?").then(RubyUtil.m("solaris", "$1"))
                    .when("^(\\w+_platform)(\\d+)?").then(RubyUtil.m("$1", "$2"))
                    .orElse(new String[] { "unknown", null })
                    .end();
                    // Overwrites os and version from the array for every case, the mswin one
                    // included.
                    os = osAndVersion[0];
                    version = osAndVersion[1];
                }
            } else if (object instanceof Platform) {
                cpu = ((Platform) object).cpu;
                os = ((Platform) object).os;
                version = ((Platform) object).version;
            } else {
                // Null also lands here, since instanceof is false for null; _new catches null
                // before it reaches this constructor.
                throw new IllegalArgumentException("invalid argument " + object);
            }
        }

        public String[] toArray() {
            return new String[] { cpu, os, version };
        }

        @Override
        public String toString() {
            // Joins the non-null parts with '-': cpu x86, os mswin32, version 60 prints
            // x86-mswin32-60, and a platform with only os java prints java.
            return Joiner.on('-').skipNulls().join(toArray());
        }

        public boolean equals(Object obj) {
            if (obj instanceof Platform) {
                // Equality and hashing both go through toArray, so they agree; RUBY equals any
                // other platform whose three parts are null.
                return obj == this || Objects.deepEquals(this.toArray(), ((Platform) obj).toArray());
            }
            return false;
        }

        public int hashCode() {
            return Objects.hash((Object[]) toArray());
        }
    }

    /**
     * Gem::Version represents a gem version number string.
     */
    static class Version implements Comparable<Version> {

        /**
         * Digits, then dot-separated alphanumeric parts, then an optional '-' prerelease tail; the
         * atomic group stops backtracking into the dotted parts.
         */
        private static final String VERSION_PATTERN = "[0-9]+(?>\\.[0-9a-zA-Z]+)*(-[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?";
        /**
         * Anchored with \A and \z and allows whitespace around the version; the version group
         * itself is optional, so a blank string also passes.
         */
        private static final Pattern ANCHORED_VERSION_PATTERN =
                Pattern.compile("\\A\\s*(" + VERSION_PATTERN + ")?\\s*\\z");
        /* internable instances */
        private static ConcurrentMap<String, Version> all = new ConcurrentHashMap<>();

        /**
         * Stored trimmed and with each '-' replaced by .pre., so it can differ from the string the
         * caller passed.
         */
        private final String version;

        /**
         * @param input input to canonicalize into an Version
         *
         * @return canonicalized version, or null if input is null
         */
        static Version create(Object input) {
            // A Version is returned as it is; any other object is keyed by its toString, so inputs
            // that differ only in spacing get separate cache entries holding equal Versions.
            if (input instanceof Version) {
                return (Version) input;
            } else if (input == null) {
                return null;
            } else {
                String version = input.toString();
                Version result = all.get(version);
                // putIfAbsent keeps whichever instance was stored first, and the following get
                // returns that shared one; a malformed string throws from the constructor before
                // anything is cached.
                if (result == null) {
                    all.putIfAbsent(version, new Version(version));
                }
                return all.get(version);
            }
        }

        Version(String version) {
            // Strings not matching the anchored pattern, such as 1..2 or one starting with a
            // letter, fail with IllegalArgumentException.
            Preconditions.checkArgument(correct(version), "Malformed version number string %s", version);
            // 1.0.0-rc1 becomes 1.0.0.pre.rc1, whose segments are [1, 0, 0, pre, rc, 1].
            this.version = version.trim().replace("-", ".pre.");
        }

        static boolean correct(String version) {
            return ANCHORED_VERSION_PATTERN.matcher(version).matches();
        }

        public boolean equals(final Object obj) {
            if (obj instanceof Version) {
                // Equality looks only at the canonical string: 1.0 and 1.0.0 differ here, while
                // compareTo ranks them the same.
                return Objects.equals(this.version, ((Version) obj).version);
            }
            return false;
        }

        public int hashCode() {
            return Objects.hash(version);
        }

        @Override
        public String toString() {
            return version;
        }

        /**
         * Filled lazily by segments and reused by every later comparison.
         */
        private transient List<Object> _segments;

        /**
         * Picks out runs of digits or of letters; dots and other characters are dropped, so 1.0b2
         * gives [1, 0, b, 2].
         */
        private static Pattern SEGMENT = Pattern.compile("[0-9]+|[a-z]+", Pattern.CASE_INSENSITIVE);

        /**
         * Compares segment by segment; missing segments count as 0 and string segments sort before numbers.
         */
        public int compareTo(final Version other) {
            // Equal canonical strings return 0 without splitting into segments.
            if (version.equals(other.version)) {
                return 0;
            }
            List<Object> lhsegments = segments();
            List<Object> rhsegments = other.segments();
            int limit = Math.max(lhsegments.size(), rhsegments.size());
            // Runs one step past the longer list; that step and any missing segment read the
            // default 0, so 1.0 against 1 ends with 0.
            for (int i = 0; i <= limit; i++) {
                Object lhs = Iterables.get(lhsegments, i, 0);
                Object rhs = Iterables.get(rhsegments, i, 0);
                if (lhs.equals(rhs)) {
                    continue;
                }
                // A letter segment ranks below any number, including the 0 used for a missing one:
                // 1.0.a against 1.0 meets a and 0 at the third step and returns -1, so prereleases
                // sort first.
                if (lhs instanceof String && rhs instanceof Number) {
                    return -1;
                }
                if (lhs instanceof Number && rhs instanceof String) {
                    return 1;
                }
                // Both sides are of the same kind here: numbers compare numerically and strings
                // lexically and case-sensitively, so 10 is above 9 and B ranks below a.
                return ((Comparable<Object>) lhs).compareTo(rhs);
            }
            return 0;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        private List<Object> segments() {
            if (_segments == null) {
                _segments = RubyUtil.scan(SEGMENT, version)
                .transform(new Function<String, Object>() {
                    @Override
                    public Object apply(String s) {
                        // Integer.valueOf fails for digit runs beyond int range; those stay
                        // strings and so rank below any number.
                        try {
                            return Integer.valueOf(s);
                        } catch (NumberFormatException e) {
                            return s;
                        }
                    }
                })
                .toList();
            }
            return _segments;
        }

    }

}
