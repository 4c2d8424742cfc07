/*
 * Turns the npm metadata attached to a scanned asset (an installed package listing, an
 * npm-shrinkwrap.json, or a package.json) into a stream of declared components, then consolidates
 * such components per package. fromAsset picks the metadata present on the asset and feeds each
 * name-to-entry map through a DeclaredComponentConverter, which emits each entry followed
 * depth-first by its nested entries. npmReduce expects components sharing one identifier and
 * either keeps the distinct ones declared outside package.json files or merges them all into one.
 * exactVersion and fromVersion normalise version strings, while toUri and externalIdentifiers
 * derive the locator used for deduplication and the npm identifiers.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.bdio.BlackDuckValue;
import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.bdio.model.ExternalIdentifierBuilder;
import com.garnorio.scan.fsscanner.scan.nodejs.Nodejs;
import com.garnorio.scan.fsscanner.scan.nodejs.Package;
import com.garnorio.scan.fsscanner.scan.nodejs.Shrinkwrap;
import com.garnorio.scan.fsscanner.scan.nodejs.Shrinkwrap.Dependency;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

class NpmDeclaredComponent extends DeclaredComponent {
    /**
     * Adapts one shape of npm dependency entry to DeclaredComponent instances: subclasses supply
     * only accessors, and call does the walk. It is used as a flatMap function over a map's
     * entries, so each top-level entry yields its own sub-stream.
     */
    private static abstract class DeclaredComponentConverter<T> implements
            Func1<Map.Entry<String, T>, Observable<DeclaredComponent>> {
        /**
         * Every component built by this converter, including nested components and flat dependency
         * copies, records this single HID as its declarer; the constructor rejects null.
         */
        private final HID declaredBy;

        protected DeclaredComponentConverter(HID declaredBy) {
            this.declaredBy = Objects.requireNonNull(declaredBy);
        }

        /**
         * An entry without a version is dropped together with its whole subtree. Otherwise the
         * component is emitted first, then each child with an exact version is expanded
         * recursively in map order, giving a depth-first preorder: a root with exact child b whose
         * own exact child is c emits root, b, c. Children whose version is a range appear neither
         * in the list nor in the stream, so their own children are never visited.
         */
        @Override
        public final Observable<DeclaredComponent> call(Map.Entry<String, T> dep) {
            if (version(dep.getValue()) == null) {
                return Observable.empty();
            }

            String name = dep.getKey();
            String version = exactVersion(version(dep.getValue()));
            // The requested version comes from the raw from spec when present, e.g.
            // 'lodash@^4.0.0' gives '^4.0.0'; otherwise the unnormalised version text is used, so
            // a range such as '^4.0.0' survives here even though the component's version becomes
            // empty.
            String requestedVersion = fromVersion(from(dep.getValue()), version(dep.getValue()));

            String resolved = resolved(dep.getValue());
            String homepage = homepage(dep.getValue());
            boolean extraneous = extraneous(dep.getValue());

            // The dependency list holds flat copies made by asTransitive, with no children, no
            // homepage and extraneous false, while the full child components arrive through the
            // concatenated stream.
            List<DeclaredComponent> dependencies = new ArrayList<>(dependencies(dep.getValue()).size());
            Observable<DeclaredComponent> transitiveDependencies = Observable.empty();
            for (Map.Entry<String, T> dependencyEntry : dependencies(dep.getValue()).entrySet()) {
                DeclaredComponent dependency = asTransitive(dependencyEntry);
                if (dependency != null) {
                    dependencies.add(dependency);
                    transitiveDependencies = transitiveDependencies.concatWith(call(dependencyEntry));
                }
            }

            DeclaredComponent component =
                    new NpmDeclaredComponent(name, version, requestedVersion, resolved, homepage, extraneous,
                            dependencies, declaredBy);
            return Observable.just(component).concatWith(transitiveDependencies);
        }

        /**
         * Returns null when the version is missing or not exact, since exactVersion maps null to
         * the empty string; the copy has a null requested version and homepage and is never
         * extraneous.
         */
        @Nullable
        private DeclaredComponent asTransitive(Map.Entry<String, T> dep) {
            String name = dep.getKey();
            String version = exactVersion(version(dep.getValue()));
            String resolved = resolved(dep.getValue());
            List<DeclaredComponent> dependencies = ImmutableList.of();
            return version.isEmpty() ? null : new NpmDeclaredComponent(name, version, null, resolved, null, false,
                    dependencies, declaredBy);
        }

        /**
         * Accessors each concrete converter maps onto its entry type. call tolerates null from
         * version, from, resolved and homepage, but dependencies must return a non-null map
         * because call sizes and iterates it.
         */
        protected abstract String version(T dep);

        protected abstract String from(T dep);

        protected abstract String resolved(T dep);

        protected abstract String homepage(T dep);

        protected abstract boolean extraneous(T dep);

        protected abstract Map<String, T> dependencies(T dep);

        /**
         * Converter for Package entries, used both for the installed package listing and for
         * package.json files; the requested spec and resolved URL are read from _from and
         * _resolved.
         */
        public static DeclaredComponentConverter<Package> forPackage(HID declaredBy) {
            return new DeclaredComponentConverter<Package>(declaredBy) {
                @Override
                protected String version(Package dep) {
                    return dep.version();
                }

                @Override
                protected String from(Package dep) {
                    return dep._from();
                }

                @Override
                protected String resolved(Package dep) {
                    return dep._resolved();
                }

                @Override
                protected String homepage(Package dep) {
                    return dep.homepage();
                }

                @Override
                protected boolean extraneous(Package dep) {
                    return dep.extraneous();
                }

                @Override
                protected Map<String, Package> dependencies(Package dep) {
                    return dep.dependencies();
                }
            };
        }

        /**
         * Converter for shrinkwrap entries; because homepage always returns null, shrinkwrap
         * components report no homepage.
         */
        public static DeclaredComponentConverter<Dependency> forShrinkwrap(HID declaredBy) {
            return new DeclaredComponentConverter<Dependency>(declaredBy) {
                @Override
                protected String version(Dependency dep) {
                    return dep.version();
                }

                @Override
                protected String from(Dependency dep) {
                    return dep.from();
                }

                @Override
                protected String resolved(Dependency dep) {
                    return dep.resolved();
                }

                @Override
                protected String homepage(Dependency dep) {
                    return null; // npm-shrinkwrap.json never has any homepage info
                }

                @Override
                protected boolean extraneous(Dependency dep) {
                    return dep.extraneous();
                }

                @Override
                protected Map<String, Dependency> dependencies(Dependency dep) {
                    return dep.dependencies();
                }
            };
        }
    }

    /**
     * Tests the file name only, so a package.json in any directory matches; npmReduce uses it to
     * spot components declared only by manifest files.
     */
    static final Predicate<HID> PACKAGE_FILE = new Predicate<HID>() {
        @Override
        public boolean apply(HID hid) {
            return hid.getName().equals("package.json");
        }
    };

    static final Predicate<HID> SHRINKWRAP_FILE = new Predicate<HID>() {
        @Override
        public boolean apply(HID hid) {
            return hid.getName().equals("npm-shrinkwrap.json");
        }
    };

    /**
     * True for HIDs with a node_modules path name, which fromAsset treats as the package.json of
     * an installed module rather than a project manifest.
     */
    static final Predicate<HID> REPOSITORY_CONTENT = new Predicate<HID>() {
        @Override
        public boolean apply(HID hid) {
            return hid.getPathNames().contains("node_modules");
        }
    };

    /**
     * Download URL recorded at install time; when set it overrides the registry URL in toUri and
     * becomes the repository location of the external identifier.
     */
    @Nullable
    private final String resolved;
    @Nullable
    private final String homepage;
    /**
     * npmReduce drops any component for which this is true, including a merged one where either
     * input had it set.
     */
    private final boolean extraneous;

    /**
     * Full constructor taking a set of declarers, used when merging; the name is passed to the
     * parent as both name and identifier.
     */
    private NpmDeclaredComponent(String name, String version, @Nullable String requestedVersion,
            @Nullable String resolved, @Nullable String homepage, boolean extraneous,
            List<DeclaredComponent> dependencies, Set<HID> declaredBy) {
        super(name, version, name, requestedVersion, dependencies, declaredBy);
        this.resolved = resolved;
        this.extraneous = extraneous;
        this.homepage = homepage;
    }

    /**
     * Single-declarer form used by the converter; wraps the HID in a one-element set.
     */
    private NpmDeclaredComponent(String name, String version, @Nullable String requestedVersion,
            @Nullable String resolved, @Nullable String homepage, boolean extraneous,
            List<DeclaredComponent> dependencies, HID declaredBy) {
        this(name, version, requestedVersion, resolved, homepage, extraneous, dependencies, ImmutableSet.of(declaredBy));
    }

    @Override
    public String homepage() {
        return homepage;
    }

    @Override
    protected String toUri() {
        // A resolved URL wins. Otherwise the npm registry address is built: "lodash" at "4.17.4"
        // gives the tarball path "lodash/-/lodash-4.17.4.tgz", "@scope/pkg" at "1.0.0" gives
        // "@scope/pkg/-/pkg-1.0.0.tgz", and an empty version gives the package root.
        if (resolved != null) {
            return resolved;
        }
        if (version().isEmpty()) {
            return String.format("https://registry.npmjs.org/%s/", identifier());
        }
        // Unscoped names have no '/', so indexOf gives -1 and the substring starts at 0, keeping
        // the whole name as the tarball prefix.
        return String.format("https://registry.npmjs.org/%s/-/%s-%s.tgz", identifier(),
                identifier().substring(identifier().indexOf('/') + 1), version());
    }

    /**
     * Builds one identifier whose repository location is the resolved URL, which may be null. A
     * component with an empty version (a range was declared) gets an npm identifier of the bare
     * name; otherwise it uses the name and version pair.
     */
    @Override
    protected Iterable<ExternalIdentifier> externalIdentifiers() {
        ExternalIdentifierBuilder externalIdentifier = ExternalIdentifierBuilder.create()
                .repositoryLocation(resolved);
        if (version().isEmpty()) {
            externalIdentifier.fromId(identifier()).systemTypeId(BlackDuckValue.EXTERNAL_IDENTIFIER_NPM);
        } else {
            externalIdentifier.npm(identifier(), version());
        }
        return externalIdentifier.build().asSet();
    }

    /**
     * The cast requires every input to be an NpmDeclaredComponent, and merging requires all to
     * share one identifier. Components with a declarer other than package.json win and are
     * deduplicated by toUri, first seen kept. Only when none exist does the whole input,
     * package.json ones included, collapse into a single merged component. Either branch then
     * loses extraneous components.
     */
    static Observable<DeclaredComponent> npmReduce(Collection<DeclaredComponent> declaredComponents) {

        final Observable<NpmDeclaredComponent> npmDeclaredComponents = Observable.from(declaredComponents).cast(
                NpmDeclaredComponent.class);

        return npmDeclaredComponents
                // filter out all specific package.json defined npm modules
                .filter(new Func1<NpmDeclaredComponent, Boolean>() {
                    @Override
                    public Boolean call(NpmDeclaredComponent declaredComponent) {
                        // A component declared by both a package.json and a shrinkwrap survives,
                        // since not all of its declarers match.
                        return !Iterables.all(declaredComponent.declaredBy(), PACKAGE_FILE);
                    }
                })
                // return the list now if this content has been actually been installed
                .distinct(new Func1<NpmDeclaredComponent, String>() {
                    @Override
                    public String call(NpmDeclaredComponent declaredComponent) {
                        // Two components with the same resolved URL, or with no resolved URL and
                        // the same name and version, count as duplicates.
                        return declaredComponent.toUri();
                    }
                })
                // otherwise, reduce everything else to create a consolidated list
                .switchIfEmpty(
                        npmDeclaredComponents.reduce(new Func2<NpmDeclaredComponent, NpmDeclaredComponent, NpmDeclaredComponent>() {
                            @Override
                            public NpmDeclaredComponent call(NpmDeclaredComponent t1, NpmDeclaredComponent t2) {
                                // A mismatch throws IllegalStateException, which surfaces as an
                                // error on the returned stream.
                                Preconditions.checkState(Objects.equals(t1.identifier(), t2.identifier()),
                                        "identifiers do not match: '%s' and '%s'", t1.identifier(), t2.identifier());

                                // take the set or rich answer
                                String name = t1.identifier();
                                // Reduce folds left to right, so each field keeps the earliest
                                // non-empty or non-null value: versions '', '1.0.0', '2.0.0' merge
                                // to '1.0.0'.
                                String version = "";
                                if (t1.version().isEmpty() && !t2.version().isEmpty()) {
                                    version = t2.version();
                                } else if (!t1.version().isEmpty()) {
                                    version = t1.version();
                                }
                                String requestedVersion;
                                if (t1.requestedVersion() == null && t2.requestedVersion() != null) {
                                    requestedVersion = t2.requestedVersion();
                                } else {
                                    requestedVersion = t1.requestedVersion();
                                }
                                String resolved;
                                if (t1.resolved == null && t2.resolved != null) {
                                    resolved = t2.resolved;
                                } else {
                                    resolved = t1.resolved;
                                }
                                String homepage;
                                if (t1.homepage == null && t2.homepage != null) {
                                    homepage = t2.homepage;
                                } else {
                                    homepage = t1.homepage;
                                }
                                // One extraneous input makes the merged component extraneous, so
                                // the final filter discards it.
                                boolean extraneous = t1.extraneous || t2.extraneous;

                                ImmutableList.Builder<DeclaredComponent> dependencies = ImmutableList.builder();
                                Set<String> distinctDependencies = new HashSet<>();
                                // Dependencies from both inputs are unioned; those without an
                                // exact version are dropped, and duplicates by toUri keep the
                                // first occurrence.
                                for (DeclaredComponent dependency : Iterables.concat(t1.dependencies(),
                                        t2.dependencies())) {
                                    if (!exactVersion(dependency.version()).isEmpty()
                                            && distinctDependencies.add(dependency.toUri())) {
                                        dependencies.add(dependency);
                                    }
                                }

                                // Declarers are unioned, so the merged component lists every file
                                // that mentioned the package.
                                Set<HID> declaredBy = ImmutableSet.<HID> builder().addAll(t1.declaredBy())
                                        .addAll(t2.declaredBy()).build();

                                return new NpmDeclaredComponent(name, version, requestedVersion, resolved, homepage,
                                        extraneous, dependencies.build(), declaredBy);
                            }
                        }))
                // remove extraneous entries
                .filter(new Func1<NpmDeclaredComponent, Boolean>() {
                    @Override
                    public Boolean call(NpmDeclaredComponent declaredComponent) {
                        return !declaredComponent.extraneous;
                    }
                }).cast(DeclaredComponent.class);
    }

    /**
     * Collects components from up to three metadata attributes on the asset and merges their
     * streams. The asset's HID becomes the declarer; if it is missing while any metadata is
     * present, the converter constructor throws NullPointerException.
     */
    static Observable<DeclaredComponent> fromAsset(Asset asset) {
        HID declaredBy = asset.get(StandardAssetAttributes.HID);
        Observable<DeclaredComponent> result = Observable.empty();

        Package packageListing = asset.get(Nodejs.NPM_PACKAGE_LISTING);
        if (packageListing != null) {
            result = result.mergeWith(Observable.from(packageListing.dependencies().entrySet()).flatMap(
                    DeclaredComponentConverter.forPackage(declaredBy)));
        }

        Shrinkwrap shrinkwrapFile = asset.get(Nodejs.NPM_SHRINKWRAP_FILE);
        if (shrinkwrapFile != null) {
            result = result.mergeWith(Observable.from(shrinkwrapFile.dependencies().entrySet()).flatMap(
                    DeclaredComponentConverter.forShrinkwrap(declaredBy)));
        }

        Package packageFile = asset.get(Nodejs.NPM_PACKAGE_FILE);
        if (packageFile != null) {
            Observable<Map.Entry<String, Package>> dependencies;
            // A named package.json under node_modules describes the installed module itself, so
            // that one package is converted with its dependencies as children; elsewhere it is a
            // manifest and only its dependency map is converted.
            if (REPOSITORY_CONTENT.apply(declaredBy) && packageFile.name() != null) {
                dependencies = Observable.just(Maps.immutableEntry(packageFile.name(), packageFile));
            } else {
                dependencies = Observable.from(packageFile.dependencies().entrySet());
            }
            result = result.mergeWith(dependencies.flatMap(DeclaredComponentConverter.forPackage(declaredBy)));
        }

        return result;

    }

    @VisibleForTesting
    protected static String fromVersion(@Nullable String from, String defaultValue) {
        Objects.requireNonNull(defaultValue);
        if (from != null) {
            // skip a leading '@' of a scoped package name
            int pos = from.indexOf('@', 1);
            return pos < 0 ? from : from.substring(pos + 1);
        }
        return defaultValue;
    }

    /**
     * Returns the version only if it names a single release, otherwise the empty string. Any of
     * '|', '~', '^', '<', '>' or a space marks a range and gives ''.
     */
    @VisibleForTesting
    protected static String exactVersion(String semverRange) {
        if (Strings.isNullOrEmpty(semverRange) || CharMatcher.anyOf("|~^<> ").matchesAnyOf(semverRange)) {
            return "";
        }

        // Handle the complex cases that:
        // 1. starts with '=' or 'v'
        // 2. when splitting a version on '.', there are exactly 3
        // 3. anything from the first '-' or '+' on is ignored

        int start = semverRange.charAt(0) == '=' || semverRange.charAt(0) == 'v' ? 1 : 0;
        // The core ends before the first '-' or '+' after the prefix, so 'v1.2.3-beta.1' checks
        // only '1.2.3'.
        int end = CharMatcher.anyOf("-+").indexIn(semverRange, start);
        int len = 0;
        for (String xr : Splitter.on('.').limit(3)
                .split(semverRange.substring(start, end < 0 ? semverRange.length() : end))) {
            if (!CharMatcher.digit().matchesAllOf(xr)) {
                return "";
            }
            ++len;
        }
        // Fewer than three parts, as in '1.2', is not exact.
        if (len != 3) {
            return "";
        }

        // Only leading '=' and 'v' are removed; the prerelease or build suffix is kept, so
        // 'v1.2.3-beta.1' returns '1.2.3-beta.1'.
        return CharMatcher.anyOf("=v").trimLeadingFrom(semverRange);
    }
}
