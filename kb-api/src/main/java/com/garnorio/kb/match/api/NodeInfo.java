/*
 * Carries one matched node: its identifiers, place in a tree, size and counts, its signatures and
 * the project, forge and release it belongs to. Jackson builds it through the annotated
 * constructor, which wraps the two channel values in Guava Optional and copies the signature map
 * into an immutable one. All state is final except the authoritated flag, which callers set after
 * construction. Equality and hashing rest on the node, release and download-release ids only, so
 * ranks, paths and the flag never affect set or map membership.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

public class NodeInfo {
    final private Long nodeId;
    final private UUID releaseId;
    final private Optional<UUID> channelReleaseId;
    final private UUID projectId;
    final private UUID downloadReleaseId;
    final private Long scanId;
    final private String path;
    final private int distanceFromRoot;
    final private int distanceFromInnerRoot;
    final private long fileCount;
    final private long size;
    final private long directoryCount;
    final private long versionCount;
    final private double totalRank;
    final private String archiveContext;
    /**
     * Never null: a missing map becomes an empty immutable map in the constructor, and any given
     * map is copied, so later changes to the caller's map do not show here.
     */
    final private Map<SignatureType, String> signatures;

    /**
     * The only mutable field; it starts false, is not set by the JSON constructor, and is left out
     * of equals and hashCode, so flipping it on a node held in a HashSet does not move its hash
     * bucket.
     */
    private boolean authoritated = false;
    final private String forgeId;
    final private String forgeTypeId;
    final private String forgeName;
    final private String projectName;
    final private String releaseVersion;
    final private Optional<String> channelVersion;
    final private String miscellaneous;

    /**
     * The JSON property "version" fills releaseVersion and "forgeTypeId" fills forgeTypeId.
     * versionCount arrives as a Long and is unboxed into a long field, so a null value throws
     * NullPointerException here.
     */
    @JsonCreator
    public NodeInfo(@JsonProperty("nodeId") Long nodeId,
            @JsonProperty("releaseId") UUID releaseId,
            @JsonProperty("channelReleaseId") UUID channelReleaseId,
            @JsonProperty("downloadReleaseId") UUID downloadReleaseId,
            @JsonProperty("scanId") Long scanId,
            @JsonProperty("path") String path,
            @JsonProperty("distanceFromRoot") int distanceFromRoot,
            @JsonProperty("distanceFromInnerRoot") int distanceFromInnerRoot,
            @JsonProperty("fileCount") long fileCount,
            @JsonProperty("archiveContext") String archiveContext,
            @JsonProperty("signatures") Map<SignatureType, String> signatures,
            @JsonProperty("forgeId") String forgeId,
            @JsonProperty("forgeName") String forgeName,
            @JsonProperty("forgeTypeId") String forgeTypeIdString,
            @JsonProperty("projectName") String projectName,
            @JsonProperty("projectId") UUID projectId,
            @JsonProperty("version") String releaseVersion,
            @JsonProperty("channelVersion") String channelVersion,
            @JsonProperty("versionCount") Long versionCount,
            @JsonProperty("totalRank") double totalRank,
            @JsonProperty("size") long size,
            @JsonProperty("directoryCount") long directoryCount,
            @JsonProperty("miscellaneous") String miscellaneous) {
        this.nodeId = nodeId;
        this.releaseId = releaseId;
        // A null channel release id becomes Optional.absent(), so getChannelReleaseId never
        // returns null.
        this.channelReleaseId = Optional.fromNullable(channelReleaseId);

        this.downloadReleaseId = downloadReleaseId;
        this.scanId = scanId;
        this.path = path;
        this.distanceFromRoot = distanceFromRoot;
        this.distanceFromInnerRoot = distanceFromInnerRoot;
        this.fileCount = fileCount;
        this.size = size;
        this.directoryCount = directoryCount;
        this.versionCount = versionCount;
        this.totalRank = totalRank;
        this.archiveContext = archiveContext;
        this.signatures = signatures != null ? ImmutableMap.copyOf(signatures) : ImmutableMap.of();
        this.forgeId = forgeId;
        this.forgeName = forgeName;
        this.forgeTypeId = forgeTypeIdString;
        this.projectName = projectName;
        this.projectId = projectId;
        this.releaseVersion = releaseVersion;
        this.channelVersion = Optional.fromNullable(channelVersion);
        this.miscellaneous = miscellaneous;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    public Optional<UUID> getChannelReleaseId() {
        return channelReleaseId;
    }

    public Optional<String> getChannelVersion() {
        return channelVersion;
    }

    public UUID getDownloadReleaseId() {
        return downloadReleaseId;
    }

    public Long getScanId() {
        return scanId;
    }

    public String getPath() {
        return path;
    }

    public int getDistanceFromRoot() {
        return distanceFromRoot;
    }

    public int getDistanceFromInnerRoot() {
        return distanceFromInnerRoot;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getSize() {
        return size;
    }

    public long getDirectoryCount() {
        return directoryCount;
    }

    public String getForgeId() {
        return forgeId;
    }

    public String getForgeTypeId() {
        return forgeTypeId;
    }

    public String getForgeName() {
        return forgeName;
    }

    public String getProjectName() {
        return projectName;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public long getVersionCount() {
        return versionCount;
    }

    public double getTotalRank() {
        return totalRank;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public String getMiscellaneous() {
        return miscellaneous;
    }

    public String getArchiveContext() {
        return archiveContext;
    }

    public Map<SignatureType, String> getSignatures() {
        return signatures;
    }

    public boolean isAuthoritated() {
        return authoritated;
    }

    public void setAuthoritated(boolean authoritated) {
        this.authoritated = authoritated;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NodeInfo))
            return false;

        return isSimilarTo((NodeInfo) o);
    }

    /**
     * All three ids must be non-null on this object, or the call throws NullPointerException; the
     * other side's ids may be null and then just compare unequal.
     */
    private boolean isSimilarTo(NodeInfo o) {
        return this.nodeId.equals(o.getNodeId()) &&
                this.releaseId.equals(o.getReleaseId()) &&
                this.downloadReleaseId.equals(o.getDownloadReleaseId());
    }

    @Override
    public int hashCode() {
        // Uses only nodeId, a subset of the fields equals compares, so equal nodes always share a
        // hash; nodes that differ only in release ids collide but stay unequal. A null nodeId
        // throws here.
        return getNodeId().hashCode();
    }

    @Override
    public String toString() {
        // omitNullValues drops null ids, paths and versions; the channel fields are Optionals and
        // always print, as Optional.absent() when empty. Signatures, rank, version count, scan id,
        // forge fields and miscellaneous are not printed.
        return Objects.toStringHelper(this).omitNullValues()
                .add("nodeId", nodeId)
                .add("projectName", projectName)
                .add("projectId", projectId)
                .add("authoritated", authoritated)
                .add("releaseId", releaseId)
                .add("channelReleaseId", channelReleaseId)
                .add("downloadReleaseId", downloadReleaseId)
                .add("path", path)
                .add("distanceFromRoot", distanceFromRoot)
                .add("distanceFromInnerRoot", distanceFromInnerRoot)
                .add("fileCount", fileCount)
                .add("size", size)
                .add("directoryCount", directoryCount)
                .add("releaseVersion", releaseVersion)
                .add("channelVersion", channelVersion)
                .add("archiveContext", archiveContext)
                .toString();
    }
}
