package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.ArchiveTraversalException;
import com.garnorio.rxfiles.archive.reader.UnrecognizedArchiveException;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.scanframework.StreamAssetAttributeHandler.AssetAttributeHandlerOutputStream;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tika.metadata.Metadata;

import rx.Observable;
import rx.Observable.Transformer;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Turns resources into assets. A regular file is read once, feeding the digests and keeping its
 * head for content type and archive detection; an archive yields, besides its own asset, the
 * assets of its entries, nested archives included down to the configured nesting. Assets of
 * entries come before the asset of their archive. Failures go to the configured error handler.
 */
public class Scanner implements Transformer<Resource, Asset> {

    /** Recognises an entry that repeats one of the archives holding it. */
    private static final HashFunction CONTENT_HASH = Hashing.murmur3_128();

    private static final Func1<List<AssetAttribute>, Asset> TO_ASSET = new Func1<List<AssetAttribute>, Asset>() {
        @Override
        public Asset call(final List<AssetAttribute> attributes) {
            return Asset.from(attributes);
        }
    };

    private final Configuration config;

    Scanner(final Configuration config) {
        this.config = checkNotNull(config);
    }

    public Scanner with(final StandardAssetAttributes.StandardKey<?> key) {
        config.addStandardAssetAttribute(key);
        return this;
    }

    public Scanner with(final AssetAttributeHandler<?> assetAttributeHandler) {
        config.addAssetAttributeHandler(assetAttributeHandler);
        return this;
    }

    public Scanner with(final ErrorHandler errors) {
        config.setErrors(errors);
        return this;
    }

    /**
     * A failing walk (a missing root, an unreadable folder) fails the scan after the assets found
     * so far; the failures of single resources go to the error handler.
     */
    public Observable<Asset> scanPaths(final Observable<Path> paths) {
        final AtomicReference<Throwable> walkFailure = new AtomicReference<>();
        return call(paths.map(PathResource.toResource()).doOnError(new Action1<Throwable>() {
            @Override
            public void call(final Throwable failure) {
                walkFailure.set(failure);
            }
        }).onErrorResumeNext(Observable.<Resource>empty())).concatWith(Observable.defer(new Func0<Observable<Asset>>() {
            @Override
            public Observable<Asset> call() {
                return walkFailure.get() == null ? Observable.<Asset>empty() : Observable.<Asset>error(walkFailure.get());
            }
        }));
    }

    @Override
    public Observable<Asset> call(final Observable<Resource> resources) {
        return resources.compose(config.errors().forResources()).concatMap(new Func1<Resource, Observable<Asset>>() {
            @Override
            public Observable<Asset> call(final Resource resource) {
                return scan(resource, ImmutableList.<HashCode>of());
            }
        });
    }

    /**
     * @param archives
     *            the content hashes of the archives holding the resource, outermost first
     */
    private Observable<Asset> scan(final Resource resource, final List<HashCode> archives) {
        return Observable.defer(new Func0<Observable<Asset>>() {
            @Override
            public Observable<Asset> call() {
                try {
                    final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
                    Observable<AssetAttribute> contentAttributes = Observable.empty();
                    Observable<Asset> entries = Observable.empty();
                    if (attributes.isRegularFile()) {
                        if (attributes.size() > config.maxResourceSize()) {
                            throw new ResourceSizeLimitExceededException(config.maxResourceSize(), attributes.size());
                        }
                        final ResourceByteSource bytes = ResourceByteSource.create(resource.content());
                        contentAttributes = readContent(bytes);
                        resource.getResourceAttributeView().setContentType(MediaType.parse(
                                config.contentTypeDetector().detect(bytes.head(), new Metadata()).toString()));
                        entries = entries(resource, attributes.identifier(), bytes, archives);
                    }
                    // The entries are read first, since finding them marks the resource an archive.
                    return entries.concatWith(asset(resource, contentAttributes));
                } catch (final IOException | RuntimeException e) {
                    return resourceError(e);
                }
            }
        });
    }

    /**
     * Reads the content once through the stream handlers, keeping its head and content hash in
     * the byte source.
     */
    private Observable<AssetAttribute> readContent(final ResourceByteSource bytes) throws IOException {
        final AssetAttributeHandlerOutputStream out = AssetAttributeHandlerOutputStream.create(
                bytes.resetHeadBuffer(config.resourceBufferSize()), config.streamAssetAttributeHandlers());
        try (HashingInputStream in = new HashingInputStream(CONTENT_HASH, bytes.openStream())) {
            ByteStreams.copy(in, out);
            bytes.precomputeHash(CONTENT_HASH, in.hash());
        } finally {
            out.close();
        }
        return out.assetAttributes();
    }

    private Observable<Asset> asset(final Resource resource, final Observable<AssetAttribute> contentAttributes) {
        return config.assetAttributeHandlers()
                .concatMap(new Func1<Func1<Resource, Observable<AssetAttribute>>, Observable<AssetAttribute>>() {
                    @Override
                    public Observable<AssetAttribute> call(final Func1<Resource, Observable<AssetAttribute>> handler) {
                        return handler.call(resource).compose(config.errors().forAssetAttributes());
                    }
                })
                .concatWith(contentAttributes.compose(config.errors().forAssetAttributes()))
                .toList()
                .map(TO_ASSET);
    }

    /**
     * The assets of the entries when the content is an archive. Each entry is scanned while it is
     * the archive's current one, so all entries are requested at once.
     */
    private Observable<Asset> entries(final Resource resource, final URI identifier, final ResourceByteSource bytes,
            final List<HashCode> archives) throws IOException {
        final HashCode hash = bytes.hash(CONTENT_HASH);
        if (archives.contains(hash)) {
            return Observable.<Resource>empty().compose(config.errors().forQuineArchive()).flatMap(this.<Asset>none());
        } else if (archives.size() >= config.nesting()) {
            return Observable.empty();
        }
        final List<HashCode> nested = ImmutableList.<HashCode>builder().addAll(archives).add(hash).build();
        return Archive.from(identifier, bytes)
                .doOnNext(new Action1<Archive>() {
                    @Override
                    public void call(final Archive archive) {
                        resource.getResourceAttributeView().setArchive(true);
                    }
                })
                .compose(Archive.expand())
                .onErrorResumeNext(new Func1<Throwable, Observable<Archive.Entry>>() {
                    @Override
                    public Observable<Archive.Entry> call(final Throwable failure) {
                        // Content in no known archive format is simply no archive.
                        return failure instanceof ArchiveTraversalException
                                && failure.getCause() instanceof UnrecognizedArchiveException
                                ? Observable.<Archive.Entry>empty()
                                : Scanner.this.<Archive.Entry>resourceError(failure);
                    }
                })
                .map(new Func1<Archive.Entry, List<Asset>>() {
                    @Override
                    public List<Asset> call(final Archive.Entry entry) {
                        return scanEntry(entry, nested);
                    }
                })
                .onBackpressureBuffer()
                .concatMapIterable(new Func1<List<Asset>, Iterable<Asset>>() {
                    @Override
                    public Iterable<Asset> call(final List<Asset> assets) {
                        return assets;
                    }
                });
    }

    /**
     * Failures of the entry's own scan have met the resource policy already and pass on as they
     * are.
     */
    private List<Asset> scanEntry(final Archive.Entry entry, final List<HashCode> archives) {
        final ScanResource resource;
        try {
            resource = ScanResource.create(entry, config.resourceBufferSize());
        } catch (final IOException | RuntimeException e) {
            return this.<Asset>resourceError(e).toList().toBlocking().single();
        }
        try {
            return scan(resource, archives).toList().toBlocking().single();
        } finally {
            resource.release();
        }
    }

    /**
     * Hands the failure to the resource error policy: the result either fails with it or ends
     * empty.
     */
    private <T> Observable<T> resourceError(final Throwable failure) {
        return Observable.<Resource>error(failure).compose(config.errors().forResources()).flatMap(this.<T>none());
    }

    private <T> Func1<Resource, Observable<T>> none() {
        return new Func1<Resource, Observable<T>>() {
            @Override
            public Observable<T> call(final Resource ignored) {
                return Observable.empty();
            }
        };
    }
}
