/*
 * Immutable model of an npm package entry, read from package.json or npm ls output, whose
 * dependency maps nest the same type to form a tree.
 */
package com.garnorio.scan.fsscanner.scan.nodejs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

public class Package {

    private final @Nullable String name;

    private final @Nullable String version;

    private final @Nullable String homepage;

    private final @Nullable String _resolved;

    private final @Nullable String _from;

    private final boolean extraneous;

    private final Map<String, Package> dependencies;

    private final Map<String, Package> devDependencies;

    /**
     * Missing string properties stay null, a missing extraneous flag becomes false, and missing
     * dependency maps become empty immutable maps, so the map accessors never return null.
     */
    @JsonCreator
    public Package(
            final @JsonProperty("name") @Nullable String name,
            final @JsonProperty("version") @Nullable String version,
            final @JsonProperty("homepage") @Nullable String homepage,
            final @JsonProperty("_resolved") @Nullable String _resolved,
            final @JsonProperty("_from") @Nullable String _from,
            final @JsonProperty("extraneous") boolean extraneous,
            final @JsonProperty("dependencies") @Nullable Map<String, Package> dependencies,
            final @JsonProperty("devDependencies") @Nullable Map<String, Package> devDependencies) {
        this.name = name;
        this.version = version;
        this.homepage = homepage;
        this._resolved = _resolved;
        this._from = _from;
        this.extraneous = extraneous;
        // copyOf also detaches the stored map from the one Jackson built.
        this.dependencies = dependencies != null ?
                ImmutableMap.copyOf(dependencies) : ImmutableMap.<String, Package> of();
        this.devDependencies = devDependencies != null ?
                ImmutableMap.copyOf(devDependencies) : ImmutableMap.<String, Package> of();
    }

    // Allows a package to be given as a bare version string
    @JsonCreator
    public Package(
            final @Nullable String version) {
        // Delegating form: a JSON string such as "1.2.3" becomes a package with only that version
        // set and every other field null, false or empty.
        this(null, version, null, null, null, false, null, null);
    }

    public @Nullable String name() {
        return name;
    }

    public @Nullable String version() {
        return version;
    }

    public @Nullable String homepage() {
        return homepage;
    }

    public @Nullable String _resolved() {
        return _resolved;
    }

    public @Nullable String _from() {
        return _from;
    }

    public boolean extraneous() {
        return extraneous;
    }

    /**
     * Keys are dependency names and values their nested packages; the map is empty when the input
     * had none.
     */
    public Map<String, Package> dependencies() {
        return dependencies;
    }

    public Map<String, Package> devDependencies() {
        return devDependencies;
    }

}
