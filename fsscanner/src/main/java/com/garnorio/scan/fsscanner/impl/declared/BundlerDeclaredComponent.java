/*
 * Turns the Gemfile lockfile attached to an asset into declared components, one for each
 * dependency the lockfile yields, with each dependency's own dependencies built recursively into
 * nested components. Every component made from one asset carries that asset's HID as its only
 * declarer. The component's URI is derived from its remote: git remotes are kept or rewritten to
 * ssh, file remotes point into the local path, and anything else becomes a gem page under the
 * remote or the default RubyGems host. Its external identifiers are RubyGems coordinates, one for
 * each platform.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.bdio.model.ExternalIdentifierBuilder;
import com.garnorio.scan.fsscanner.scan.ruby.Lockfile;
import com.garnorio.scan.fsscanner.scan.ruby.Ruby;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

final class BundlerDeclaredComponent extends DeclaredComponent {

	/**
	 * The default remote to attribute to RubyGems content.
	 */
	private static final String DEFAULT_REMOTE = "http://rubygems.org/";

	/**
	 * Emits nothing when the asset has no lockfile attribute; otherwise each dependency is mapped
	 * lazily when the result is subscribed.
	 */
	static Observable<DeclaredComponent> fromAsset(Asset asset) {
		Lockfile lockfile = asset.get(Ruby.GEMFILE_LOCK);
		if (lockfile != null) {
			// Built once per asset and shared by every component from this lockfile, nested ones
			// included.
			final Set<HID> declaredBy = ImmutableSet.of(asset.get(StandardAssetAttributes.HID));
			return Observable.from(lockfile).map(new Func1<Lockfile.Dependency, DeclaredComponent>() {
				@Override
				public DeclaredComponent call(Lockfile.Dependency dep) {
					String name = dep.name();
					String version = dep.version();
					// Declared constraints are joined with commas, so [">= 1.0", "< 2"] becomes
					// ">= 1.0, < 2"; an empty list joins to "" and is stored as null.
					String requestedVersion = Strings.emptyToNull(Joiner.on(", ").join(dep.declaredVersion()));
					Set<String> platforms = ImmutableSet.of(dep.platform());
					// Only the first remote is kept; without any remote the default RubyGems host
					// is used later.
					String remote = dep.remotes().isEmpty() ? null : dep.remotes().get(0);
					List<DeclaredComponent> dependencies = new ArrayList<>(dep.dependencies().size());
					for (Lockfile.Dependency transitiveDep : dep.dependencies()) {
						// Nested components come from this same function, so the tree depth
						// follows the lockfile's dependency nesting.
						dependencies.add(call(transitiveDep));
					}
					return new BundlerDeclaredComponent(name, version, requestedVersion, platforms, remote, dependencies, declaredBy);
				}
			});
		} else {
			return Observable.empty();
		}
	}

	@Nullable
	private final String remote;
	private final Set<String> platforms;

	private BundlerDeclaredComponent(String name, String version, @Nullable String requestedVersion, Set<String> platforms, @Nullable String remote, List<DeclaredComponent> dependencies, Set<HID> declaredBy) {
		// The gem name becomes the identifier and the display name stays null, so toNode falls
		// back to the identifier.
		super(name, version, null, requestedVersion, dependencies, declaredBy);
		this.platforms = ImmutableSet.copyOf(platforms);
		this.remote = remote;
	}

	// Do our best to make a URI that is both dereferenceable and maintains the
	// distinctness between different remotes.
	@Override
	protected String toUri() {
		if (remote != null) {
			// Scheme is the text before the first colon; with no colon, indexOf returns -1 and
			// Math.max clamps it to 0, giving an empty scheme.
			String scheme = remote.substring(0, Math.max(0, remote.indexOf(':')));
			if (remote.indexOf('#') > 0) {
				// Git URL:
				if (scheme.equals("git") || scheme.equals("http") || scheme.equals("https")) {
					return remote;
				} else {
					return String.format("ssh://%s/%s", scheme, remote.substring(scheme.length() + 1));
				}
			} else if (scheme.equals("file")) {
				// Local path:
				return String.format("%s%s/", remote, identifier());
			}
		}
		return String.format("%sgems/%s/versions/%s", MoreObjects.firstNonNull(remote, DEFAULT_REMOTE), identifier(), version());
	}

	@Override
	protected Iterable<ExternalIdentifier> externalIdentifiers() {
		// Yields one identifier per platform: platform "ruby" keeps the bare version, so "2.0.1"
		// stays "2.0.1", while "java" gives "2.0.1-java"; the remote, possibly null, is passed as
		// the repository location.
		return FluentIterable.from(platforms).transformAndConcat(new Function<String, Iterable<ExternalIdentifier>>() {
			@Override
			public Iterable<ExternalIdentifier> apply(String platform) {
				return ExternalIdentifierBuilder.create()
						.rubygem(identifier(), String.format(platform.equals("ruby") ? "%s" : "%s-%s", version(), platform))
						.repositoryLocation(remote)
						.build()
						.asSet();
			}
		});
	}

}
