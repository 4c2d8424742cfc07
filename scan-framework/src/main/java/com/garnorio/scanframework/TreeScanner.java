/*
 * Scans resources into assets, then rebuilds them as a tree keyed by HID, filling gaps and adding
 * identifiers. The constructor makes the base scanner also record HID, archive and directory
 * flags, plus a mutable has-children flag per asset. call collects every asset of one subscription
 * into a map by HID. It then walks each non-root asset's ancestors to mark scanned parents or
 * synthesise missing ones, and emits the combined set in HID pre-order. Each emitted asset then
 * receives an identifier, and a parent identifier unless it is a root, from a per-subscription
 * cache, so one HID maps to one identifier within a scan.
 */
package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.rxfiles.rx.RxUtils;
import com.garnorio.scanframework.Asset.Key;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import rx.Observable;
import rx.Observable.Transformer;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Performs a {@link Scanner scan} but caches asset identifiers by HID and emits
 * assets in HID pre-order traversal.
 *
 * @see Scanner
 */
public class TreeScanner<I> extends Scanner {

    /**
     * Returns a new tree scanner that makes no assumptions about roots, uses
     * the given {@code identifierFactory} to create asset identifiers, and has
     * an empty, but not automatically updating, set of roots.
     * 
     * @param identifierFactory
     *            The non-{@code null} factory to create asset identifiers.
     * @return A new, non-{@code null} tree scanner.
     */
    public static <I> TreeScanner<I> create(final Func0<I> identifierFactory) {
        // The roots set is a CopyOnWriteArraySet, so it can be added to later through getRoots.
        return new TreeScanner<>(new Configuration(), identifierFactory, new CopyOnWriteArraySet<HID>());
    }

    /**
     * Returns a new tree scanner that uses the given {@code identifierFactory}
     * to create asset identifiers and has the given set of roots.
     * 
     * @param identifierFactory
     *            The non-{@code null} factory to create asset identifiers.
     * @param roots
     *            The finite, non-{@code null} set of HIDs representing roots in
     *            the tree.
     * @return A new, non-{@code null} tree scanner.
     */
    public static <I> TreeScanner<I> create(
            final Func0<I> identifierFactory,
            final Observable<HID> roots) {
        // Roots are copied once into an immutable set, and this call blocks until the roots
        // observable ends. An error in that observable stops the copy quietly, keeping only the
        // HIDs emitted before it.
        return new TreeScanner<>(
                new Configuration(),
                identifierFactory,
                ImmutableSet.copyOf(
                        roots.onErrorResumeNext(Observable.<HID>empty())
                        .toBlocking().toIterable()));
    }

    /**
     * Returns a new tree scanner that uses the given {@code identifiers} to
     * reference the next available asset identifier and has the given set of
     * roots.
     * 
     * @param identifiers
     *            The non-{@code null} 64-bit signed quantity used to originate
     *            newly generated identifiers.
     * @param roots
     *            The finite, non-{@code null} set of paths representing roots
     *            in the tree.
     * @return A new, non-{@code null} tree scanner.
     */
    public static TreeScanner<Long> create(
            final AtomicLong identifiers,
            final Observable<Path> roots) {
        // Identifiers come from getAndIncrement. A counter starting at 5 hands out 5, 6 and 7 in
        // the order that HIDs are first looked up.
        return create(
                new Func0<Long>() {
                    @Override
                    public Long call() {
                        return identifiers.getAndIncrement();
                    }
                },
                roots.map(new Func1<Path, HID>() {
                    @Override
                    public HID call(final Path path) {
                        return HID.from(path);
                    }}));
    }

    @Nullable
    public I getIdentifier(final Asset asset) {
        return asset.get(IDENTIFIER_KEY);
    }

    @Nullable
    public I getParentIdentifier(final Asset asset) {
        return asset.get(PARENT_IDENTIFIER_KEY);
    }

    /**
     * Only ancestors synthesised by call carry this flag; they stand for HIDs that no scanned
     * asset had.
     */
    public boolean isTreeOnly(final Asset asset) {
        return asset.check(IS_MISSING_PARENT);
    }

    @VisibleForTesting
    protected boolean hasChildren(final Asset asset) {
        // Null for assets without the attribute, and that counts as having no children.
        final AtomicBoolean value = asset.get(HAS_CHILDREN);
        return value != null && value.get();
    }

    private final Key<I> IDENTIFIER_KEY = new Key<I>(
            "IDENTIFIER_KEY") {
    };
    private final Key<I> PARENT_IDENTIFIER_KEY = new Key<I>(
            "PARENT_IDENTIFIER_KEY") {
    };
    private final Key<Boolean> IS_MISSING_PARENT = new Key<Boolean>(
            "IS_MISSING_PARENT") {
    };
    /**
     * Holds a mutable flag so that call can mark a parent after the parent asset has already been
     * built.
     */
    private final Key<AtomicBoolean> HAS_CHILDREN = new Key<AtomicBoolean>(
            "HAS_CHILDREN") {
    };
    private final Ordering<Asset> ASSET_PRE_ORDER = HID.preOrder().onResultOf(new Function<Asset, HID>() {
        @Override
        public HID apply(final Asset asset) {
            return asset.get(StandardAssetAttributes.HID);
        }
    });
    private final Func1<Asset, HID> TO_HID = new Func1<Asset, HID>() {
        @Override
        public HID call(final Asset asset) {
            return asset.get(StandardAssetAttributes.HID);
        }
    };
    /**
     * Gives every scanned asset its own flag, initially false, for call to set.
     */
    private final AssetAttributeHandler<AtomicBoolean> HAS_CHILDREN_HANDLER = new AssetAttributeHandler<AtomicBoolean>(HAS_CHILDREN) {
        @Override
        protected AtomicBoolean apply(final Resource resource) {
            return new AtomicBoolean();
        }
    };
    /**
     * Each subscription to call gets a fresh cache whose loader draws a new identifier the first
     * time an HID is looked up.
     */
    private final Func0<LoadingCache<HID, I>> CACHE_FACTORY = new Func0<LoadingCache<HID, I>>() {
        @Override
        public LoadingCache<HID, I> call() {
            return CacheBuilder.newBuilder().build(new CacheLoader<HID, I>() {
                @Override
                public I load(final HID key) {
                    return identifierFactory.call();
                }
            });
        }
    };
    /**
     * Disposal step for Observable.using: drops all cached identifiers when the subscription ends.
     */
    private final Action1<LoadingCache<HID, I>> CACHE_INVALIDATOR = new Action1<LoadingCache<HID, I>>() {
        @Override
        public void call(final LoadingCache<HID, I> identifierCache) {
            identifierCache.invalidateAll();
        }
    };
    private final Func0<I> identifierFactory;

    private final Set<HID> roots;
    /**
     * Read when call builds its pipeline, so a later change through with affects only observables
     * created after it.
     */
    private volatile Transformer<Asset, Asset> transformer = RxUtils.noop();

    TreeScanner(final Configuration config, final Func0<I> identifierFactory, final Set<HID> roots) {
        super(config);
        this.identifierFactory = checkNotNull(identifierFactory);
        this.roots = checkNotNull(roots);
        config.addStandardAssetAttribute(StandardAssetAttributes.HID);
        config.addStandardAssetAttribute(StandardAssetAttributes.IS_ARCHIVE);
        config.addStandardAssetAttribute(StandardAssetAttributes.IS_DIRECTORY);
        config.addAssetAttributeHandler(HAS_CHILDREN_HANDLER);
    }

    /**
     * Replaces any earlier transformer rather than chaining onto it. It runs on the base scanner's
     * assets before the tree is built, so synthesised parents never pass through it.
     */
    public TreeScanner<I> with(final Transformer<Asset, Asset> transformer) {
        this.transformer = checkNotNull(transformer);
        return this;
    }

    public final Set<HID> getRoots() {
        return roots;
    }

    @Override
    public Observable<Asset> call(final Observable<Resource> resources) {
        final Observable<Asset> assets = super.call(resources).compose(transformer);
        return Observable.using(
                CACHE_FACTORY,
                new Func1<LoadingCache<HID, I>, Observable<Asset>>() {
                    @Override
                    public Observable<Asset> call(final LoadingCache<HID, I> identifiers) {
                        // toMap waits for the whole asset stream, and an asset whose HID repeats
                        // replaces the earlier one in the map.
                        return assets
                                .toMap(TO_HID)
                                .single()
                                .flatMap(new Func1<Map<HID, Asset>, Observable<Asset>>() {
                                    @Override
                                    public Observable<Asset> call(final Map<HID, Asset> assets) {
                                        // The TreeSet sorts by HID pre-order and drops any asset
                                        // that its ordering ranks equal to one already held.
                                        // Synthesised ancestors are not put into the map, so every
                                        // descendant that reaches one builds it again.
                                        final SortedSet<Asset> result = new TreeSet<>(ASSET_PRE_ORDER);
                                        for (final Asset asset : assets.values()) {
                                            result.add(asset);
                                            HID hid = asset.get(StandardAssetAttributes.HID);
                                            // Root assets are never attached to a parent. For
                                            // other assets, the walk climbs until it meets a
                                            // scanned ancestor, a configured root, or an HID with
                                            // no parent. Example: with root R and only R's
                                            // grandchild G scanned, the walk synthesises G's
                                            // parent and then R, and stops at R, so the output is
                                            // R, the parent, then G.
                                            if (!roots.contains(hid)) {
                                                // wasRoot describes the child just below the
                                                // ancestor being synthesised. It becomes that
                                                // ancestor's archive flag, and its negation becomes
                                                // the directory flag.
                                                boolean wasRoot = hid.isRoot();
                                                for (hid = hid.getParent(); hid != null; hid = hid.getParent()) {
                                                    if (assets.containsKey(hid)) {
                                                        // Marking the scanned parent is enough, because its
                                                        // own ancestors are handled when the loop reaches
                                                        // that parent as an asset.
                                                        assets.get(hid).get(HAS_CHILDREN).set(true);
                                                        break;
                                                    } else {
                                                        result.add(newMissingParentAsset(hid, wasRoot));
                                                        if (roots.contains(hid)) {
                                                            break;
                                                        }
                                                        wasRoot = hid.isRoot();
                                                    }
                                                }
                                            }
                                        }
                                        return Observable.from(result);
                                    }
                                })
                                .map(new Func1<Asset, Asset>() {
                                    @Override
                                    public Asset call(final Asset asset) {
                                        // Runs after sorting, in emission order, using the cache
                                        // that Observable.using created for this subscription.
                                        return newIdentifiedAsset(asset, identifiers);
                                    }
                                });
                    }
                },
                CACHE_INVALIDATOR);
    }

    private Asset newMissingParentAsset(final HID hid, final boolean wasRoot) {
        return Asset.from(
                ImmutableSet.<AssetAttribute>builder()
                        .add(AssetAttribute.of(StandardAssetAttributes.HID, hid))
                        .add(AssetAttribute.of(StandardAssetAttributes.IS_ARCHIVE, wasRoot))
                        .add(AssetAttribute.of(StandardAssetAttributes.IS_DIRECTORY, !wasRoot))
                        .add(AssetAttribute.of(IS_MISSING_PARENT, Boolean.TRUE))
                        .add(AssetAttribute.of(HAS_CHILDREN, new AtomicBoolean(true)))
                        .build());
    }

    private Asset newIdentifiedAsset(final Asset asset, final LoadingCache<HID, I> identifiers) {
        final HID hid = asset.get(StandardAssetAttributes.HID);
        // Roots get no parent identifier even when their HID has a parent.
        final HID parentHid = roots.contains(hid) ? null : hid.getParent();
        final ImmutableSet.Builder<AssetAttribute> attributes = ImmutableSet.builder();
        // The directory flag is recomputed, so an asset flagged as neither directory nor archive
        // becomes a directory once something was found beneath it.
        attributes.add(AssetAttribute.of(StandardAssetAttributes.IS_DIRECTORY, isDirectory(asset)));
        if (parentHid != null) {
            // Both lookups go through the same cache, so a child's parent identifier equals the
            // identifier its parent is given.
            attributes.add(AssetAttribute.of(PARENT_IDENTIFIER_KEY, identifiers.getUnchecked(parentHid)));
        }
        if (hid != null) {
            attributes.add(AssetAttribute.of(IDENTIFIER_KEY, identifiers.getUnchecked(hid)));
        }
        return asset.with(attributes.build());
    }

    private boolean isDirectory(final Asset asset) {
        // Explicit flags decide first, directory before archive, so an archive with children still
        // reports false.
        if (asset.check(StandardAssetAttributes.IS_DIRECTORY)) {
            return true;
        } else if (asset.check(StandardAssetAttributes.IS_ARCHIVE)) {
            return false;
        } else {
            return hasChildren(asset);
        }
    }

}
