/*
 * Walks a base path, turns each visited path into an asset through a TreeScanner, and collects one
 * ScanNode per asset into a ScanContainerView. The scanner always records the directory, archive
 * and size attributes and runs the Android steps; each entry in optionalScanData adds one more
 * attribute or component reader. The asset stream is published once, so the container pipeline
 * and, when Ruby or Node.js components are requested, the BDIO pipeline both subscribe before
 * connect() starts the walk. Options, white list and filter are mutable state that should be set
 * before scan(), which blocks until the container result is ready.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.bdio.Node;
import com.garnorio.rxfiles.file.FileSystem;
import com.garnorio.rxfiles.file.Filter;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.garnorio.scan.fsscanner.api.NoDeclaredComponentsException;
import com.garnorio.scan.fsscanner.impl.declared.DeclaredComponent;
import com.garnorio.scan.fsscanner.impl.declared.DeclaredComponentAccumulator;
import com.garnorio.scan.fsscanner.impl.declared.DeclaredComponentSniffer;
import com.garnorio.scan.fsscanner.scan.android.Android;
import com.garnorio.scan.fsscanner.scan.nodejs.Nodejs;
import com.garnorio.scan.fsscanner.scan.ruby.Ruby;
import com.garnorio.scan.fsscanner.util.OperatorBufferNodesToBdio;
import com.garnorio.scan.fsscanner.util.ScanContext;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetFilter;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.garnorio.scanframework.TreeScanner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;

public final class ScanEngine {
    public static enum OptionalScanData {
        LAST_MODIFIED_TIME,
        CREATION_TIME,
        MD5,
        SHA1,
        CLEAN_SHA1,
        RUBY_COMPONENTS,
        NODEJS_COMPONENTS;

        /**
         * True only for RUBY_COMPONENTS and NODEJS_COMPONENTS; doScan builds the BDIO pipeline
         * only when at least one selected option matches.
         */
        private static final Predicate<OptionalScanData> REQUIRES_BDIO = Predicates.in(EnumSet.of(RUBY_COMPONENTS, NODEJS_COMPONENTS));
    }

    /**
     * The logger field is read only when call runs, not when this instance is built, so declaring
     * it below this field is harmless.
     */
    private final Action1<Path> LOG_VISIT_PATH = new Action1<Path>() {
        @Override
        public void call(Path path) {
            logger.debug("visit: path:'{}'", path);
        }
    };
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Empty by default, in which case configureScanner adds only the attributes and Android steps
     * it always adds.
     */
    private final Set<OptionalScanData> optionalScanData = EnumSet.noneOf(OptionalScanData.class);
    /**
     * Values are HashSets, so adding the same extension twice for one type keeps a single entry;
     * toScanNodeFunction copies this map into each new converter, so edits only reach scans whose
     * converter is built afterwards.
     */
    private final SetMultimap<ClientSignatureType, String> signatureWhiteList = Multimaps.newSetMultimap(new EnumMap<ClientSignatureType, Collection<String>>(ClientSignatureType.class), new Supplier<Set<String>>() {
        @Override
        public Set<String> get() {
            return new HashSet<>();
        }
    });

    /**
     * Accepts every path until setFilter replaces it.
     */
    private PathMatcher filter = new PathMatcher() {
        @Override
        public boolean matches(Path path) {
            return true;
        }
    };

    private ScanEngine() {
        // prevent direct instantiation
    }

    /**
     * Factory method.
     */
    public static ScanEngine create() {
        return new ScanEngine();
    }

    /**
     * View of the scan data/options desired by the user. This collection can be modified to alter the scan options.
     */
    public Set<OptionalScanData> optionalScanData() {
        return optionalScanData;
    }

    /**
     * View of the signature white list. This collection can be modified to alter the white list contents. The
     * {@link ClientSignatureType} enumeration presents a typed view on extensions. The values should be the extensions
     * of the files on which the signature should be generated, i.e. 'java' would compute {@code FILE_SHA1} for all
     * files with the '.java' extension anywhere under the scan root. {@code '*'} is a wildcard that matches all files.
     * Some scan signatures already include a default white list.
     */
    public SetMultimap<ClientSignatureType, String> signatureWhiteList() {
        return signatureWhiteList;
    }

    /**
     * Sets the path filter. When a directory is scanned it is combined with the default exclude filters.
     */
    public void setFilter(PathMatcher filter) {
        // A null filter throws NullPointerException and the previous filter is kept.
        this.filter = Preconditions.checkNotNull(filter);
    }

    /**
     * Builds the context, resolves the base directory and times the whole scan; the log line shows
     * whole seconds, while the result gets the elapsed milliseconds.
     */
    public ScanContainerView scan(ScanView scan, Optional<BdioCallback> bdioCallback, Optional<String> name,
            Optional<String> project, Optional<String> release) {
        ScanContext context = new ScanContext(scan, bdioCallback, name, project, release);
        Path baseDir = getBaseDir(scan);
        Stopwatch duration = Stopwatch.createStarted();
        logger.debug("Start walker, walkPath: {}", baseDir);
        ScanContainerView result = doScan(context, baseDir);
        duration.stop();
        logger.info("Total time: {} seconds to scan path: {}", duration.elapsed(TimeUnit.SECONDS), baseDir);
        return context.scanResult(result, duration.elapsed(TimeUnit.MILLISECONDS));
    }

    private ScanContainerView doScan(ScanContext context, Path baseDir) {
        FileSystem scanRoot = FileSystem.from(baseDir);
        // The path stream is lazy: nothing is walked until the published asset stream below is
        // connected.
        Observable<Path> paths = scanRoot.walk().including(effectiveFilter(baseDir)).getPaths().doOnNext(LOG_VISIT_PATH);
        TreeScanner<Long> scanner = TreeScanner.create(new AtomicLong(), scanRoot.roots());
        // Configuration has to be in place before scanPaths wires the path stream into assets.
        configureScanner(scanner).with(context.errorHandler());
        // publish() makes one walk feed several subscribers; without it each subscriber would walk
        // the file system again.
        ConnectableObservable<Asset> assets = scanner.scanPaths(paths).filter(AssetFilter.defaultExcludes()).publish();
        // toFuture subscribes right away, so this consumer is attached before connect() releases
        // any asset.
        Future<ScanContainerView> result = generateScanContainer(context, assets, scanner);
        // Must subscribe before connect() as well; assets emitted before a subscriber joins a
        // published stream are lost to it.
        if (Iterables.any(optionalScanData, OptionalScanData.REQUIRES_BDIO)) {
            generateBdio(context, assets);
        }
        assets.connect();
        // Blocks until every asset has been converted; scan errors are already turned into a
        // failure result by generateScanContainer, so this mostly just waits.
        return Futures.getUnchecked(result);
    }

    /**
     * Called once per scan; a constant missing from the switch throws IllegalStateException, so a
     * new OptionalScanData value needs a case here.
     */
    private <T> TreeScanner<T> configureScanner(TreeScanner<T> scanner) {
        scanner.with(StandardAssetAttributes.IS_DIRECTORY).with(StandardAssetAttributes.IS_ARCHIVE).with(StandardAssetAttributes.SIZE);
        for (OptionalScanData optional : optionalScanData)
            switch (optional) {
                case LAST_MODIFIED_TIME:
                    scanner.with(StandardAssetAttributes.LAST_MODIFIED_TIME);
                    break;
                case CREATION_TIME:
                    scanner.with(StandardAssetAttributes.CREATION_TIME);
                    break;
                case MD5:
                    scanner.with(StandardAssetAttributes.MD5);
                    break;
                case SHA1:
                    scanner.with(StandardAssetAttributes.SHA1);
                    break;
                case CLEAN_SHA1:
                    scanner.with(StandardAssetAttributes.SHA1_ASCII_PRINTABLE);
                    break;
                case RUBY_COMPONENTS:
                    Ruby ruby = Ruby.create();
                    scanner.with(ruby.bundlerLockfile());
                    break;
                case NODEJS_COMPONENTS:
                    Nodejs nodejs = Nodejs.create();
                    scanner.with(nodejs.npmShrinkwrapFile());
                    scanner.with(nodejs.npmPackageFile());
                    scanner.with(nodejs.npmPackageListing());
                    break;
                default:
                    throw new IllegalStateException("unknown optional scan data: " + optional);
            }
        Android android = Android.create();
        scanner.with(android.dexSymbolExpansion())
                .with(android.dexParser());
        return scanner;
    }

    /**
     * Gathers every ScanNode into one list, maps it to a success container, and replaces any
     * stream error with the context's failure container, so the future completes normally either
     * way.
     */
    private Future<ScanContainerView> generateScanContainer(ScanContext context, Observable<Asset> assets, TreeScanner<Long> scanner) {
        return assets
                .map(toScanNodeFunction(scanner))
                .toList()
                .single()
                .map(context.scanSuccessFunction())
                .onErrorReturn(context.scanFailureFunction())
                .toSingle()
                .toBlocking()
                .toFuture();
    }

    /**
     * switchIfEmpty comes before startWith so that the metadata node does not count as output:
     * when no declared component is found the stream fails with NoDeclaredComponentsException,
     * which reaches the context's error handler.
     */
    private void generateBdio(ScanContext context, Observable<Asset> assets) {
        assets.compose(DeclaredComponentAccumulator.fromAssets())
                .compose(DeclaredComponentSniffer.sniff(context.bdioCallback()))
                .map(new Func1<DeclaredComponent, Node>() {
                    @Override
                    public Node call(DeclaredComponent declaredComponent) {
                        return declaredComponent.toNode();
                    }
                })
                .switchIfEmpty(Observable.<Node> error(new NoDeclaredComponentsException()))
                .startWith(context.bdioMetadata())
                .lift(new OperatorBufferNodesToBdio(context))
                .subscribe(context.bdioSuccessAction(), context.errorHandler());
    }

    /**
     * Adapts the scanner's identifier and parent-identifier lookups into functions, so the
     * converter needs no direct reference to the scanner.
     */
    private Func1<Asset, ScanNode> toScanNodeFunction(final TreeScanner<Long> scanner) {
        Func1<Asset, Long> getIdentifier = new Func1<Asset, Long>() {
            @Override
            public Long call(Asset asset) {
                return scanner.getIdentifier(asset);
            }
        };
        Func1<Asset, Long> getParentId = new Func1<Asset, Long>() {
            @Override
            public Long call(Asset asset) {
                return scanner.getParentIdentifier(asset);
            }
        };
        return ScanNodeConverter.create(getIdentifier, getParentId, scanner.getRoots(), signatureWhiteList);
    }

    private static Path getBaseDir(ScanView scan) {
        String path = scan.getBaseDir();
        // On Windows only, a leading '\' or '/' is removed. For example "/C:/work" becomes
        // "C:/work", which Paths.get would otherwise reject. A network share such as
        // "//server/share" or "\\server\share" keeps both of its leading separators.
        if ("\\".equals(File.separator) && (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0)
                && !path.startsWith("\\\\") && !path.startsWith("//")) {
            path = path.substring(1);
        }
        // On other platforms the string is used exactly as given.
        return Paths.get(path);
    }

    /**
     * A base path that is not a directory, such as a single file, gets only the user filter;
     * otherwise a path must pass both the user filter and the default excludes, which are anchored
     * at the absolute, normalized base directory.
     */
    private PathMatcher effectiveFilter(Path baseDir) {
        if (!Files.isDirectory(baseDir))
            return filter;
        Filter defaultExcludeFilter = Filter.create(baseDir.toAbsolutePath().normalize());
        for (String pattern : AssetFilter.defaultExcludePatterns())
            defaultExcludeFilter.exclude(pattern);
        final PathMatcher defaultExcludePathMatcher = defaultExcludeFilter.asPathMatcher();
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return filter.matches(path) && defaultExcludePathMatcher.matches(path);
            }
        };
    }
}
