/*
 * Adds Android DEX support to the scan pipeline in two steps: a handler that parses each
 * non-directory resource's content into a DexFile under the private DEX_FILE key, and a stream
 * transformer that later looks for assets carrying that key and expands them. The transformer
 * re-emits such an asset marked as an archive, then follows it with one new asset per distinct
 * non-platform class named in the DEX type table, each identified by a dex: URI nested under the
 * container's identifier. The handler must run before the transformer, which only acts on assets
 * that already hold both a HID and a parsed DexFile.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttribute;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nullable;

import rx.Observable;
import rx.Observable.Transformer;
import rx.functions.Func1;

public class Android {

    private static final class DexParser extends AssetAttributeHandler<DexFile> {

        private DexParser() {
            super(DEX_FILE);
        }

        @Nullable
        @Override
        protected DexFile apply(final Resource resource) throws IOException {
            // Directories have no byte content to parse. For files, DexFile.parse returns null
            // when the header is not a supported DEX 035 header, and throws IOException on
            // truncated or malformed tables.
            if (!resource.attributes(ResourceFileAttributes.class).isDirectory()) {
                return DexFile.parse(resource.content());
            } else {
                return null;
            }
        }

    }

    /**
     * Assets lacking either a HID or a DexFile pass through unchanged. Each other asset is
     * replaced by a burst that starts with the asset itself and continues with its class symbols.
     */
    private static final class DexSymbolExpansion implements Transformer<Asset, Asset> {

        @Override
        public Observable<Asset> call(final Observable<Asset> assets) {
            return assets.flatMap(new Func1<Asset, Observable<Asset>>() {
                @Override
                public Observable<Asset> call(final Asset asset) {
                    final HID dexHid = asset.get(StandardAssetAttributes.HID);
                    final DexFile dexFile = asset.get(DEX_FILE);
                    if (dexHid != null && dexFile != null) {
                        // The container's full URI becomes the scheme-specific part of every
                        // symbol URI, so each class identifier points back to the DEX it came
                        // from.
                        final String ssp = dexHid.toUri().toString();

                        // The startWith at the end of this chain puts the container asset, now
                        // flagged IS_ARCHIVE, ahead of all its symbols.
                        return Observable.from(dexFile.getTypes()).flatMap(new Func1<String, Observable<String>>() {
                            @Override
                            public Observable<String> call(final String symbol) {
                                final String pathName =
                                        CharMatcher.is('[').trimLeadingFrom(symbol);
                                if (!pathName.isEmpty()
                                        && pathName.charAt(0) == 'L'
                                        && pathName.charAt(pathName.length() - 1) == ';') {
                                    return Observable.just('/' + pathName.substring(1, pathName.length() - 1) + ".class");
                                } else {
                                    return Observable.empty();
                                }
                            }
                        }).distinct().filter(new Func1<String, Boolean>() {
                            @Override
                            public Boolean call(final String pathName) {
                                // The preceding distinct collapses descriptors that map to the
                                // same path, such as Lfoo/Bar; and [Lfoo/Bar;. This filter then
                                // drops paths under the listed platform package prefixes, so only
                                // the remaining classes become assets.
                                if (pathName.startsWith("/java/") || pathName.startsWith("/javax/") ||
                                        pathName.startsWith("/sun/") || pathName.startsWith("/sunw/") ||
                                        pathName.startsWith("/org/w3c/dom/") || pathName.startsWith("/org/xml/sax/") ||
                                        pathName.startsWith("/org/omg/") || pathName.startsWith("/org/ietf/jgss/") ||
                                        pathName.startsWith("/org/jcp/xml/dsig/internal/") ||
                                        pathName.startsWith("/com/sun/") || pathName.startsWith("/com/oracle/") ||
                                        pathName.startsWith("/oracle/")) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        }).flatMap(new Func1<String, Observable<Asset>>() {
                            @Override
                            public Observable<Asset> call(final String pathName) {
                                try {
                                    final ImmutableList.Builder<AssetAttribute> attributes = ImmutableList.builder();
                                    // The three-argument URI constructor places pathName in the
                                    // fragment. For a container at file:/app/classes.dex this
                                    // gives dex:file:/app/classes.dex#/com/example/Foo.class. Each
                                    // new asset carries only this HID.
                                    final HID symbolHid = HID.from(new URI("dex", ssp, pathName));
                                    attributes.add(AssetAttribute.of(StandardAssetAttributes.HID, symbolHid));
                                    return Observable.just(Asset.from(attributes.build()));
                                } catch (URISyntaxException e) {
                                    // A bad URI is emitted as an error, which flatMap passes on
                                    // and which ends the whole output stream.
                                    return Observable.error(e);
                                }
                            }
                        }).startWith(asset.with(ARCHIVE_ATTRIBUTE));
                    } else {
                        return Observable.just(asset);
                    }
                }
            });
        }

    }

    /**
     * Private key, so only this class's handler writes the parsed DexFile and only its transformer
     * reads it.
     */
    private static final Asset.Key<DexFile> DEX_FILE = new Asset.Key<DexFile>("Android.DEX_FILE") {
    };

    /**
     * One shared immutable attribute set, added to each expanded DEX container.
     */
    private static final Iterable<AssetAttribute> ARCHIVE_ATTRIBUTE = ImmutableSet
            .of(AssetAttribute.of(StandardAssetAttributes.IS_ARCHIVE, true));

    private Android() {
    }

    public static Android create() {
        return new Android();
    }

    /**
     * Each call builds a new handler or transformer; neither keeps state between resources.
     */
    public AssetAttributeHandler<DexFile> dexParser() {
        return new DexParser();
    }

    public Transformer<Asset, Asset> dexSymbolExpansion() {
        return new DexSymbolExpansion();
    }

}
