/*
 * Immutable model of an npm-shrinkwrap.json document: top-level name, version and problems, plus a
 * tree of named Dependency entries that nest the same way. Missing values are normalised in the
 * constructors, so the accessors return empty strings and empty collections instead of null, apart
 * from a dependency's optional from and resolved.
 */
package com.garnorio.scan.fsscanner.scan.nodejs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

public class Shrinkwrap {

    /**
     * One node of the dependency tree; its key in the parent's map is the package name.
     */
    public static class Dependency {

        private final String version;

        private final @Nullable String from;

        private final @Nullable String resolved;

        private final boolean missing;

        private final boolean extraneous;

        private final Map<String, Dependency> dependencies;

        @JsonCreator
        public Dependency(
                final @JsonProperty("version") String version,
                final @JsonProperty("from") @Nullable String from,
                final @JsonProperty("resolved") @Nullable String resolved,
                final @JsonProperty("missing") boolean missing,
                final @JsonProperty("extraneous") boolean extraneous,
                final @JsonProperty("dependencies") @Nullable Map<String, Dependency> dependencies) {
            // Version is required: a dependency without one throws NullPointerException here, and
            // mapping of the whole document fails.
            this.version = Objects.requireNonNull(version);
            this.from = from;
            this.resolved = resolved;
            this.missing = missing;
            this.extraneous = extraneous;
            // Absent nested dependencies become an empty map, so recursive walks can stop on
            // isEmpty.
            this.dependencies = dependencies != null ?
                    ImmutableMap.copyOf(dependencies) : ImmutableMap.<String, Dependency> of();
        }

        public String version() {
            return version;
        }

        public @Nullable String from() {
            return from;
        }

        public @Nullable String resolved() {
            return resolved;
        }

        public boolean missing() {
            return missing;
        }

        public boolean extraneous() {
            return extraneous;
        }

        public Map<String, Dependency> dependencies() {
            return dependencies;
        }

    }

    private final String name;

    private final String version;

    private final List<String> problems;

    private final Map<String, Dependency> dependencies;

    @JsonCreator
    public Shrinkwrap(
            final @JsonProperty("name") @Nullable String name,
            final @JsonProperty("version") @Nullable String version,
            final @JsonProperty("problems") @Nullable List<String> problems,
            final @JsonProperty("dependencies") @Nullable Map<String, Dependency> dependencies) {
        // Unlike Dependency, the top level accepts a missing name or version and stores an empty
        // string instead.
        this.name = Strings.nullToEmpty(name);
        this.version = Strings.nullToEmpty(version);
        // The copies keep this instance unchanged even if the list or map passed in is later
        // modified.
        this.problems = problems != null ?
                ImmutableList.copyOf(problems) : ImmutableList.<String> of();
        this.dependencies = dependencies != null ?
                ImmutableMap.copyOf(dependencies) : ImmutableMap.<String, Dependency> of();
    }

    public String name() {
        return name;
    }

    public String version() {
        return version;
    }

    public List<String> problems() {
        return problems;
    }

    public Map<String, Dependency> dependencies() {
        return dependencies;
    }

}
