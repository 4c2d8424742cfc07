/*
 * Provides an asset handler that turns a Bundler lock file found during a scan into a Lockfile. A
 * predicate selects Bundler file names while skipping node_modules, bower_components and files
 * inside the data archive of a .gem. The handler narrows this to the two lock file names, parses
 * the content with Bundler.LockfileParser and passes the parser to generateLockfile. That method
 * walks the parsed specs in order. For each it records the declared requirement, its source as url
 * strings via remotes, and every locked spec of each gem it depends on.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ondemand rubygems scan asset provider.
 */
public class Ruby {

    private static final Set<String> BUNDLER_FILE_NAMES = ImmutableSet.of("Gemfile", "gems.rb", "Gemfile.lock",
            "gems.locked");

    private static final Predicate<ResourceFileAttributes> BUNDLER_RESOURCE = new Predicate<ResourceFileAttributes>() {
        @Override
        public boolean apply(final ResourceFileAttributes attributes) {
            // Path components are checked before the name, so a Gemfile anywhere below
            // node_modules or bower_components is skipped.
            HID hid = attributes.hierarchicalIdentifier();
            if (hid.getPathNames().contains("node_modules")) {
                return false;
            }
            if (hid.getPathNames().contains("bower_components")) {
                return false;
            }
            // skip files packed inside the data archive of a .gem
            if (hid.hasContainer()) {
                // Matches a file in a tar whose name starts with data., itself inside a tar whose
                // name ends in .gem; both containers must use the tar scheme.
                HID data = hid.getContainer();
                if (data.getScheme().equals("tar") && data.getName().startsWith("data.") && data.hasContainer()) {
                    HID gem = data.getContainer();
                    if (gem.getScheme().equals("tar") && gem.getName().endsWith(".gem")) {
                        return false;
                    }
                }
            }
            // Directories and other non-regular entries never match, even when they carry a
            // Bundler name.
            if (attributes.isRegularFile()) {
                return BUNDLER_FILE_NAMES.contains(hid.getName());
            }
            return false;
        }
    };

    /**
     * Ondemand bundler lock file.
     */
    public static final Asset.Key<Lockfile> GEMFILE_LOCK = new Asset.Key<Lockfile>("Ruby.GEMFILE_LOCK") {
    };

    private static final class BundlerLockfileAssetAttributeHandler extends AssetAttributeHandler<Lockfile> {
        private BundlerLockfileAssetAttributeHandler() {
            super(Ruby.GEMFILE_LOCK);
        }

        @Override
        protected Lockfile apply(Resource resource) throws IOException {
            ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            // Gemfile and gems.rb pass BUNDLER_RESOURCE but get null here, since only the two lock
            // file names are parsed.
            if (!attributes.hierarchicalIdentifier().getName().equals("Gemfile.lock") &&
                    !attributes.hierarchicalIdentifier().getName().equals("gems.locked")) {
                return null;
            }
            if (!BUNDLER_RESOURCE.apply(attributes)) {
                return null;
            }
            return generateLockfile(new Bundler.LockfileParser(resource.content().openBufferedStream()));
        }
    }

    private Ruby() {
    }

    public static Ruby create() {
        return new Ruby();
    }

    public AssetAttributeHandler<Lockfile> bundlerLockfile() {
        return new BundlerLockfileAssetAttributeHandler();
    }

    /**
     * Creates a lockfile from the parsed specs, in their order, with the direct dependencies of each spec.
     *
     * @param parser the parser holding the parsed dependencies and specs.
     *
     * @return the ordered lockfile.
     */
    @VisibleForTesting
    static Lockfile generateLockfile(final Bundler.LockfileParser parser) {
        Lockfile.Builder builder = new Lockfile.Builder();

        // Keys each declared dependency by gem name; Maps.uniqueIndex throws
        // IllegalArgumentException if two share a name.
        Map<String, Bundler.Dependency> dependencies =
                Maps.uniqueIndex(parser.dependencies, new Function<Gem.Dependency, String>() {
                    @Override
                    public String apply(Gem.Dependency dep) {
                        return dep.name;
                    }
                });

        // Groups specs by name while keeping their order, since the same name can appear in more
        // than one spec.
        Multimap<String, Bundler.LazySpecification> lazySpecifications =
                Multimaps.index(parser.specs.values(), new Function<Bundler.LazySpecification, String>() {
                    @Override
                    public String apply(Bundler.LazySpecification spec) {
                        return spec.name;
                    }
                });

        for (Bundler.LazySpecification spec : parser.specs.values()) {
            // spec.version and spec.platform must be non-null here, and their toString forms are
            // what the lockfile stores.
            builder.name(spec.name).version(spec.version.toString()).platform(spec.platform.toString());
            Bundler.Dependency declared = dependencies.get(spec.name);
            // Only gems declared at the top level get a declaredVersion; others keep the empty
            // list left by the previous reset.
            if (declared != null) {
                builder.declaredVersion(declared.version);
            }
            builder.remotes(remotes(spec.source));
            for (Gem.Dependency dependency : spec.dependencies) {
                // Adds every spec sharing the dependency's name, so a name with two specs yields
                // two entries and a name with no spec yields none.
                for (Bundler.LazySpecification dep : lazySpecifications.get(dependency.name)) {
                    builder.addTransitiveDependency(dep.name, dep.version.toString(), dep.platform.toString(),
                            remotes(dep.source));
                }
            }
            // Ends this spec's entry and clears the staged fields for the next spec.
            builder.addDependency();
        }
        return builder.build();
    }

    /**
     * Return the source as a list of string urls that can be dereferenced.
     *
     * @return the source as a list of string urls that can be dereferenced.
     */
    private static List<String> remotes(final Bundler.Source source) {
        if (source instanceof Bundler.Source.Rubygems) {
            // Rubygems remotes become their toString forms through a lazy view that the Lockfile
            // builder copies.
            return Lists.transform(((Bundler.Source.Rubygems) source).remotes, Functions.toStringFunction());
        } else if (source instanceof Bundler.Source.Git) {
            // A git source becomes one string with the ref after '#', e.g. uri#main for ref main.
            return ImmutableList.of(((Bundler.Source.Git) source).uri + '#' + ((Bundler.Source.Git) source).ref);
        } else if (source instanceof Bundler.Source.Path) {
            // A path source becomes an absolute, normalized file url via toAbsolutePath, normalize
            // and toUri.
            return ImmutableList.of(
                    ((Bundler.Source.Path) source).path.toAbsolutePath().normalize().toUri().toString());
        } else if (source instanceof Bundler.Plugin.DummyPluginSource) {
            return ImmutableList.of(((Bundler.Plugin.DummyPluginSource) source).uri);
        } else {
            // Any other source, null included, throws IllegalStateException and fails the whole
            // lockfile.
            throw new IllegalStateException("unknown source: " + source);
        }

    }

}
