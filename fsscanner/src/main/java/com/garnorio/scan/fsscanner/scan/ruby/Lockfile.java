/*
 * Holds a parsed lockfile as an immutable, ordered list of top-level dependencies. Each one
 * carries its locked version, platform, source urls, declared requirements and the direct
 * dependencies it needs. A Builder is filled one dependency at a time: the setters and
 * addTransitiveDependency stage fields, and addDependency copies them into an immutable Dependency
 * appended to the result before clearing the staged fields. build wraps the result, and iteration
 * yields the dependencies in the order addDependency was called.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A parsed, ordered lockfile.
 * <p>
 * The result preserves the order of a valid lockfile, and lists the direct dependencies of each top-level dependency
 * in order.
 * </p>
 */
public class Lockfile implements Iterable<Lockfile.Dependency> {

    /**
     * Immutable snapshot; every list is copied into an ImmutableList, so later changes to the
     * builder's lists never reach it.
     */
    public static class Dependency {

        private final String name;
        private final List<String> declaredVersion;
        private final String version;
        private final String platform;
        private final List<String> remotes;
        private final List<Dependency> dependencies;

        private Dependency(
                final String name,
                final List<String> declaredVersion,
                final String version,
                final String platform,
                final List<String> remotes,
                final List<Dependency> dependencies) {
            // name, version and platform must be non-null or a NullPointerException is thrown;
            // ImmutableList.copyOf also rejects null elements in the lists.
            this.name = Objects.requireNonNull(name);
            this.declaredVersion = ImmutableList.copyOf(declaredVersion);
            this.version = Objects.requireNonNull(version);
            this.platform = Objects.requireNonNull(platform);
            this.remotes = ImmutableList.copyOf(remotes);
            this.dependencies = ImmutableList.copyOf(dependencies);
        }

        /**
         * Used for direct dependencies, which carry no declared requirement and no dependencies of
         * their own.
         */
        private Dependency(final String name, final String version, final String platform, final List<String> remote) {
            this(name, ImmutableList.<String>of(), version, platform, remote, ImmutableList.<Dependency>of());
        }

        public String name() {
            return name;
        }

        public List<String> declaredVersion() {
            return declaredVersion;
        }

        public String version() {
            return version;
        }

        public String platform() {
            return platform;
        }

        public List<String> remotes() {
            return remotes;
        }

        public List<Dependency> dependencies() {
            return dependencies;
        }
    }

    private final Iterable<Dependency> dependencies;

    private Lockfile(final Builder builder) {
        // The immutable list holds what was added so far; additions made to the builder afterwards
        // do not appear in this lockfile.
        dependencies = builder.result.build();
    }

    @Override
    public Iterator<Dependency> iterator() {
        return dependencies.iterator();
    }

    public static class Builder {

        private String name;
        private final List<String> declaredVersion = new ArrayList<>();
        private String version;
        private String platform;
        private final List<String> remotes = new ArrayList<>();
        private final List<Dependency> dependencies = new ArrayList<>();
        /**
         * Completed dependencies in call order; unlike the staged fields, reset never clears it.
         */
        private final ImmutableList.Builder<Dependency> result = ImmutableList.builder();

        public Lockfile build() {
            return new Lockfile(this);
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder declaredVersion(final Iterable<String> declaredVersion) {
            // Replaces rather than appends; null leaves the list empty.
            this.declaredVersion.clear();
            if (declaredVersion != null) {
                Iterables.addAll(this.declaredVersion, declaredVersion);
            }
            return this;
        }

        public Builder version(final String version) {
            this.version = version;
            return this;
        }

        public Builder platform(final String platform) {
            this.platform = platform;
            return this;
        }

        public Builder remotes(final Iterable<String> remotes) {
            this.remotes.clear();
            if (remotes != null) {
                Iterables.addAll(this.remotes, remotes);
            }
            return this;
        }

        public Builder addTransitiveDependency(final String name, final String version, final String platform, final Iterable<String> remotes) {
            // remotes must be non-null because it is copied here; the entry joins the staged list
            // of the top-level dependency being built.
            dependencies.add(new Dependency(name, version, platform, ImmutableList.copyOf(remotes)));
            return this;
        }

        public Builder reset() {
            // Clears only the staged fields; completed dependencies stay in result.
            name = null;
            declaredVersion.clear();
            version = null;
            platform = null;
            remotes.clear();
            dependencies.clear();
            return this;
        }

        public Builder addDependency() {
            // name, version and platform must be set before this call or the constructor throws.
            // The reset afterwards means a field not set for the next dependency, such as
            // declaredVersion, starts empty instead of carrying over.
            result.add(new Dependency(name, declaredVersion, version, platform, remotes, dependencies));
            return reset();
        }
    }
}
