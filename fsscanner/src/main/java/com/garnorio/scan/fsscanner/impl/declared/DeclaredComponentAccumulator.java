/*
 * Gathers declared components from a stream of assets and reduces them per ecosystem and
 * identifier. fromAssets asks every DeclaredComponentType to read each asset, folds every
 * resulting component into one accumulator, and only after the asset stream completes does finish
 * emit the reduced components. Components are grouped by a key of ecosystem type plus identifier
 * in an insertion-ordered multimap, and each group is passed to its type's reduction. accumulate
 * must run for every component before finish, since finish reads whatever the multimap holds at
 * that moment.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.scanframework.Asset;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

public final class DeclaredComponentAccumulator {

	/**
	 * Ecosystem tag that picks both how an asset is read and how a group of components is reduced.
	 */
	private enum DeclaredComponentType {
		BUNDLER,
		NPM,
		UNKNOWN;
		private static DeclaredComponentType forComponent(DeclaredComponent declaredComponent) {
			if (declaredComponent instanceof BundlerDeclaredComponent) {
				return BUNDLER;
			} else if (declaredComponent instanceof NpmDeclaredComponent) {
				return NPM;
			} else {
				// Subclasses other than the two listed still accumulate under UNKNOWN and use the
				// default reduction.
				return UNKNOWN;
			}
		}
		private Observable<DeclaredComponent> fromAsset(Asset asset) {
			switch (this) {
			case BUNDLER:
				return BundlerDeclaredComponent.fromAsset(asset);
			case NPM:
				return NpmDeclaredComponent.fromAsset(asset);
			default:
				// UNKNOWN reads nothing from assets.
				return Observable.empty();
			}
		}
		private Observable<DeclaredComponent> reduce(Collection<DeclaredComponent> declaredComponents) {
			switch (this) {
			case NPM:
				return NpmDeclaredComponent.npmReduce(declaredComponents);
			default:
				// BUNDLER and UNKNOWN groups both use the version-based default reduction.
				return DeclaredComponent.defaultReduce(declaredComponents);
			}
		}
	}

	/**
	 * Keys on ecosystem and identifier together, so "BUNDLER:rake" and "NPM:rake" are reduced
	 * separately even though the identifiers match.
	 */
	private static final class ConflictKey {
		private final DeclaredComponentType type;
		private final String identifier;
		private ConflictKey(DeclaredComponent declaredComponent) {
			this.type = DeclaredComponentType.forComponent(declaredComponent);
			this.identifier = declaredComponent.identifier();
		}
		@Override
		public int hashCode() {
			return Objects.hash(type, identifier);
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ConflictKey) {
				ConflictKey other = (ConflictKey) obj;
				return type == other.type && identifier.equals(other.identifier);
			} else {
				return false;
			}
		}
		@Override
		public String toString() {
			return type + ":" + identifier;
		}
	}

	/**
	 * Insertion order of keys and values is kept, so a reduction that keeps the first component of
	 * a group keeps the first one accumulated.
	 */
	private Multimap<ConflictKey, DeclaredComponent> memory = LinkedHashMultimap.create();

	@VisibleForTesting
	DeclaredComponentAccumulator() {}

	public static Observable.Transformer<Asset, DeclaredComponent> fromAssets() {
		return new Observable.Transformer<Asset, DeclaredComponent>() {
			@Override
			public Observable<DeclaredComponent> call(final Observable<Asset> assets) {
				// Deferring makes each subscription build its own seed accumulator; without it,
				// one accumulator instance would be shared across subscriptions.
				return Observable.defer(new Func0<Observable<DeclaredComponent>>() {
					@Override
					public Observable<DeclaredComponent> call() {
						return assets.flatMap(new Func1<Asset, Observable<DeclaredComponent>>() {
							@Override
							public Observable<DeclaredComponent> call(final Asset asset) {
								// Every type is asked about every asset, and their outputs are
								// merged into one stream for that asset.
								return Observable.merge(Observable.from(DeclaredComponentType.values())
										.map(new Func1<DeclaredComponentType, Observable<DeclaredComponent>>() {
											@Override
											public Observable<DeclaredComponent> call(DeclaredComponentType namespace) {
												return namespace.fromAsset(asset);
											}
										}));
							}
						}).reduce(new DeclaredComponentAccumulator(), new Func2<DeclaredComponentAccumulator, DeclaredComponent, DeclaredComponentAccumulator>() {
							@Override
							public DeclaredComponentAccumulator call(DeclaredComponentAccumulator aggregate, DeclaredComponent declaredComponent) {
								return aggregate.accumulate(declaredComponent);
							}
						}).flatMap(new Func1<DeclaredComponentAccumulator, Observable<DeclaredComponent>>() {
							@Override
							public Observable<DeclaredComponent> call(DeclaredComponentAccumulator aggregate) {
								return aggregate.finish();
							}
						});
					}
				});
			}
		};
	}

	/**
	 * Mutates this instance and returns it, so it can serve directly as the reduce step.
	 */
	public DeclaredComponentAccumulator accumulate(DeclaredComponent declaredComponent) {
		this.memory.put(new ConflictKey(declaredComponent), declaredComponent);
		return this;
	}

	public Observable<DeclaredComponent> finish() {
		// Each key's reduced observable is merged into one output stream.
		return Observable.merge(
				Observable.from(memory.asMap().entrySet()).map(new Func1<Map.Entry<ConflictKey, Collection<DeclaredComponent>>, Observable<DeclaredComponent>>() {
					@Override
					public Observable<DeclaredComponent> call(Map.Entry<ConflictKey, Collection<DeclaredComponent>> entry) {
						return entry.getKey().type.reduce(entry.getValue());
					}
				}));
	}

}
