/*
 * Base type for components read from dependency declaration files: it holds an identifier, a
 * resolved version, an optional display name and requested version, dependency components and the
 * HIDs of the assets that declared it. Subclasses supply the URI and external identifiers, and
 * toNode combines these with the stored fields into an immutable BDIO node that links to each
 * dependency by that dependency's URI. defaultReduce collapses a collection of components by
 * version, treating an empty version as unresolved and then distinguishing entries by requested
 * version instead.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.bdio.ImmutableNode;
import com.garnorio.bdio.Node;
import com.garnorio.bdio.model.Component;
import com.garnorio.bdio.model.ExternalIdentifier;
import com.garnorio.bdio.model.Relationship;
import com.garnorio.scanframework.HID;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;
import rx.observables.GroupedObservable;

public abstract class DeclaredComponent {

	private final String identifier;
	/**
	 * Never null, but may be empty; toNode and defaultReduce both read an empty string as "no
	 * resolved version".
	 */
	private final String version;

	@Nullable
	private final String name;
	@Nullable
	private final String requestedVersion;

	private final List<DeclaredComponent> dependencies;
	private final Set<HID> declaredBy;

	protected DeclaredComponent(String identifier, String version, @Nullable String name, @Nullable String requestedVersion, List<DeclaredComponent> dependencies, Set<HID> declaredBy) {
		this.identifier = Objects.requireNonNull(identifier);
		this.version = Objects.requireNonNull(version);
		this.name = name;
		this.requestedVersion = requestedVersion;
		// Copied into immutable collections so later changes to the caller's list or set cannot
		// reach this component.
		this.dependencies = ImmutableList.copyOf(dependencies);
		this.declaredBy = ImmutableSet.copyOf(declaredBy);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id=" + identifier() + ", version=" + version() + "}";
	}

	public String identifier() {
		return identifier;
	}

	public String version() {
		return version;
	}

	@Nullable
	public String name() {
		return name;
	}

	@Nullable
	public String requestedVersion() {
		return requestedVersion;
	}

	public List<DeclaredComponent> dependencies() {
		return dependencies;
	}

	public Set<HID> declaredBy() {
		return declaredBy;
	}

	/**
	 * Returns null unless a subclass overrides it; toNode passes the value straight to the node.
	 */
	public String homepage() {
		return null;
	}

	/**
	 * Used both as this node's id and as the link target from any component depending on this one,
	 * so it must give the same string for the same component.
	 */
	protected abstract String toUri();

	protected abstract Iterable<ExternalIdentifier> externalIdentifiers();

	public final Node toNode() {
		Component component = new Component();
		component.setId(toUri());
		// The display name falls back to the identifier when no name was given.
		component.setName(MoreObjects.firstNonNull(name(), identifier()));
		// The node's version is the resolved version; without one it is the requested version, and
		// an empty requested version becomes null.
		component.setVersion(Strings.emptyToNull(version().isEmpty() ? requestedVersion() : version()));
		component.setHomepage(homepage());

		for (ExternalIdentifier externalIdentifier : externalIdentifiers()) {
			component.addExternalIdentifier(externalIdentifier);
		}

		for (DeclaredComponent dependency : dependencies()) {
			// Only a link is added here; the dependency's own node comes from its own toNode call.
			component.addRelationship(Relationship.dynamicLink(dependency.toUri()));
		}

		return ImmutableNode.copyOf(component);
	}

	/**
	 * Example: versions "1.0", "1.0", "" with requested "^1", "" with requested "^1" and "" with
	 * requested null yield one "1.0" component and one "^1" component.
	 */
	static Observable<DeclaredComponent> defaultReduce(Collection<DeclaredComponent> declaredComponents) {
		return Observable.from(declaredComponents)
				.groupBy(new Func1<DeclaredComponent, String>() {
					@Override
					public String call(DeclaredComponent declaredComponent) {
						return declaredComponent.version();
					}
				})
				.flatMap(new Func1<GroupedObservable<String, DeclaredComponent>, Observable<DeclaredComponent>>() {
					@Override
					public Observable<DeclaredComponent> call(GroupedObservable<String, DeclaredComponent> byVersion) {
						// Unresolved entries without a requested version are dropped, and among
						// the rest only the first for each requested version survives.
						if (byVersion.getKey().isEmpty()) {
							return byVersion.filter(new Func1<DeclaredComponent, Boolean>() {
								@Override
								public Boolean call(DeclaredComponent declaredComponent) {
									return !Strings.isNullOrEmpty(declaredComponent.requestedVersion());
								}
							}).distinct(new Func1<DeclaredComponent, String>() {
								@Override
								public String call(DeclaredComponent declaredComponent) {
									return declaredComponent.requestedVersion();
								}
							});
						} else {
							// first() would unsubscribe the group, and groupBy then opens a new group for
							// the next component of that version, so the whole group is read instead.
							return byVersion.toList().map(new Func1<List<DeclaredComponent>, DeclaredComponent>() {
								@Override
								public DeclaredComponent call(List<DeclaredComponent> sameVersion) {
									// A group opens only when an element arrives, so the list has
									// at least one entry; the first one in encounter order is
									// kept.
									return sameVersion.get(0);
								}
							});
						}
					}
				});
	}

}
