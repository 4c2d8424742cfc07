/*
 * Converts each scanned asset into a ScanNode: identifiers come from supplied functions, the node
 * type from the directory and archive flags, the path and archive URI from the asset's HID
 * relative to the scan roots, and client signatures from computed hashes filtered by a per-type
 * extension white list. Roots and white list are copied at creation, so later changes to the
 * caller's collections do not reach an existing converter. It is used as the mapping function over
 * the asset stream.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.HID;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.net.UrlEscapers;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func1;

public final class ScanNodeConverter implements Func1<Asset, ScanNode> {
    /**
     * Number of leading dot-separated name segments skipped before matching extensions: for
     * "lib.tar.gz" the base name "lib" is skipped and "tar" and "gz" are checked.
     */
    private static final int SKIP_HASH_SIZE = 1;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Func1<Asset, Long> getIdentifier;
    private final Func1<Asset, Long> getParentId;
    private final Set<HID> roots;
    private final SetMultimap<ClientSignatureType, String> signatureWhiteList;

    private ScanNodeConverter(Func1<Asset, Long> getIdentifier, Func1<Asset, Long> getParentId, Set<HID> roots,
            SetMultimap<ClientSignatureType, String> signatureWhiteList) {
        this.getIdentifier = Preconditions.checkNotNull(getIdentifier);
        this.getParentId = Preconditions.checkNotNull(getParentId);
        this.roots = ImmutableSet.copyOf(roots);
        this.signatureWhiteList = ImmutableSetMultimap.copyOf(signatureWhiteList);
    }

    public static ScanNodeConverter create(Func1<Asset, Long> getIdentifier, Func1<Asset, Long> getParentId, Set<HID> roots, SetMultimap<ClientSignatureType, String> signatureWhiteList) {
        return new ScanNodeConverter(getIdentifier, getParentId, roots, signatureWhiteList);
    }

    @Override
    public ScanNode call(Asset asset) {
        HID hid = asset.get(StandardAssetAttributes.HID);
        Long id = getIdentifier.call(asset);
        Long parentId = getParentId.call(asset);
        NodeType type = getNodeType(asset);
        String name = hid.getName();
        String path = getPath(hid, parentId, type, roots);
        // A missing size counts as 0, which also means no client signatures are emitted.
        long size = asset.get(StandardAssetAttributes.SIZE, 0L);
        String archiveUri = getArchiveUri(hid, parentId, type, roots);
        DateTime lastModifiedOn = toDateTime(asset, StandardAssetAttributes.LAST_MODIFIED_TIME);
        DateTime createdOn = toDateTime(asset, StandardAssetAttributes.CREATION_TIME);
        Map<ClientSignatureType, String> clientSignatures = getClientSignatures(asset, getAllowedClientSignatureTypes(hid));

        ScanNode scanNode = new ScanNode(id, parentId, type, name, path, size, archiveUri, lastModifiedOn, createdOn,
                clientSignatures);

        if (type == NodeType.ARCHIVE)
            logger.debug("isArchive():true for path:'{}'", hid.getPath());

        logger.debug("visit: path:'{}' - child:'{}'", path, scanNode);
        return scanNode;
    }

    /**
     * A wildcard entry enables a type for every file. Each extension is lowercased before
     * matching, so "Foo.JAVA" matches a "java" entry, and types already allowed are skipped.
     * FILE_SHA1 is then also allowed for any path accepted by one of the four ExactMatchPaths
     * predicates, even without a white-list entry.
     */
    private Set<ClientSignatureType> getAllowedClientSignatureTypes(HID hid) {
        EnumSet<ClientSignatureType> allowedTypes = EnumSet.noneOf(ClientSignatureType.class);
        // globs first
        for (ClientSignatureType type : ClientSignatureType.values())
            if (signatureWhiteList.containsEntry(type, "*"))
                allowedTypes.add(type);
        // then file extensions
        for (String ext : Iterables.skip(Splitter.on('.').split(hid.getName()), SKIP_HASH_SIZE)) {
            ext = ext.toLowerCase();
            for (ClientSignatureType type : EnumSet.complementOf(allowedTypes))
                if (signatureWhiteList.containsEntry(type, ext))
                    allowedTypes.add(type);
        }
        // last, allow SHA1 for files inside installed packages and docker layers
        if (!allowedTypes.contains(ClientSignatureType.FILE_SHA1)
                && (ExactMatchPaths.isRpmContents().apply(hid) || ExactMatchPaths.isAlpinePackageContents().apply(hid) || ExactMatchPaths.isDebianPackageContents().apply(hid) || ExactMatchPaths.isDockerLayerContents().apply(hid)))
            allowedTypes.add(ClientSignatureType.FILE_SHA1);
        return allowedTypes;
    }

    @Nullable
    private static DateTime toDateTime(Asset asset, Asset.Key<Long> key) {
        long value = asset.get(key, 0L);
        // values of 0 (the default when missing) and 1 yield no date
        return value > 1 ? new DateTime(value) : null;
    }

    private static NodeType getNodeType(Asset asset) {
        // The directory flag is checked first, so an asset flagged as both directory and archive
        // becomes DIRECTORY.
        if (asset.check(StandardAssetAttributes.IS_DIRECTORY))
            return NodeType.DIRECTORY;
        else if (asset.check(StandardAssetAttributes.IS_ARCHIVE))
            return NodeType.ARCHIVE;
        else
            return NodeType.FILE;
    }

    /**
     * A null parent marks the scan root and yields "/"; a parent of 0 yields the container's full
     * path or, without a container, the bare name; a root HID inside a container takes its
     * container's relative path. Any other directory gets a trailing slash, so a directory "lib"
     * becomes "lib/".
     */
    private static String getPath(HID hid, Long parentId, NodeType nodeType, Set<HID> roots) {
        if (parentId == null)
            return "/";
        else if (Objects.equals(parentId, 0L))
            return hid.hasContainer() ? hid.getContainer().getPath() : hid.getName();
        else if (hid.isRoot() && hid.hasContainer())
            return getRelativePath(hid.getContainer(), roots);
        else {
            String path = getRelativePath(hid, roots);
            if (nodeType == NodeType.DIRECTORY && !path.endsWith("/"))
                path += '/';
            return path;
        }
    }

    private static String getRelativePath(HID hid, Set<HID> roots) {
        // Each root proposes a relative path and nulls are dropped; identical strings collapse in
        // the set, so only genuinely different answers make checkState throw
        // IllegalStateException.
        Set<String> relativePaths = Sets.newHashSetWithExpectedSize(roots.size());
        for (HID root : roots)
            relativePaths.add(root.getRelativizedPath(hid));
        relativePaths.remove(null);
        if (relativePaths.isEmpty()) {
            // not relative to any root, fall back to the full path
            return hid.getPath();
        } else {
            Preconditions.checkState(relativePaths.size() == 1, "multiple relative paths possible: %s", relativePaths);
            return Iterables.getOnlyElement(relativePaths);
        }
    }

    /**
     * For a non-root node the loop starts at the node itself if it is an archive, else at its
     * container, and climbs containers until it reaches a scan root or runs out. Each step
     * prepends that archive's relative path plus "!/", or just "!" when the text built so far
     * already starts with '/'; inner archive P1 inside outer P2 gives "P2!/P1!/". The root node
     * instead gets its first root's URI resolved to its directory, and empty roots give "". Every
     * '/'-separated segment is then escaped, so a space becomes %20 while the separators stay.
     */
    private static String getArchiveUri(HID hid, Long parentId, NodeType nodeType, Set<HID> roots) {
        StringBuilder archiveUri = new StringBuilder();
        if (parentId != null) {
            for (HID archiveHid = (nodeType != NodeType.ARCHIVE) ? hid.getContainer() : hid; archiveHid != null
                    && !roots.contains(archiveHid); archiveHid = archiveHid.getContainer()) {
                archiveUri.insert(0, (archiveUri.length() > 0 && archiveUri.charAt(0) == '/') ? "!" : "!/");
                archiveUri.insert(0, getRelativePath(archiveHid, roots));
            }
        } else if (!roots.isEmpty()) {
            archiveUri.append(Iterables.getFirst(roots, null).toUri().resolve(".").normalize());
        }
        return Joiner.on('/').join(
                Iterables.transform(
                        Splitter.on('/').split(archiveUri),
                        UrlEscapers.urlPathSegmentEscaper().asFunction()));
    }

    private static Map<ClientSignatureType, String> getClientSignatures(Asset asset, Set<ClientSignatureType> allowedTypes) {
        ImmutableMap.Builder<ClientSignatureType, String> clientSignatureBuilder = ImmutableMap.builder();
        // Files of 0 or 1 bytes get no signatures. Each remaining signature needs both its
        // attribute computed by the scanner and its type allowed by the white list.
        if (asset.get(StandardAssetAttributes.SIZE, 0L) > 1L) {
            if (asset.get(StandardAssetAttributes.MD5) != null
                    && allowedTypes.contains(ClientSignatureType.FILE_MD5))
                clientSignatureBuilder.put(ClientSignatureType.FILE_MD5, asset.get(StandardAssetAttributes.MD5).toString());
            if (asset.get(StandardAssetAttributes.SHA1) != null
                    && allowedTypes.contains(ClientSignatureType.FILE_SHA1))
                clientSignatureBuilder.put(ClientSignatureType.FILE_SHA1, asset.get(StandardAssetAttributes.SHA1).toString());
            if (asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE) != null
                    && allowedTypes.contains(ClientSignatureType.FILE_CLEAN_SHA1))
                clientSignatureBuilder.put(ClientSignatureType.FILE_CLEAN_SHA1, asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE).toString());
        }
        return clientSignatureBuilder.build();
    }
}
