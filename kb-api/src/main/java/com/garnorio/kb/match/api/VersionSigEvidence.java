/*
 * Carries the signature evidence that links scanned content to one project release: a map from
 * signature type name to matched values, counts and sizes, a rank, release identifiers and a path
 * match. A second constructor narrows an existing record to a given set of evidence nodes and
 * recomputes the counts. getSigTypeWeight scores the evidence, and compareTo sorts by that score,
 * then rank, then release id, which findBySignature uses to pick the best record for a signature.
 * Records can be linked into a parent and children tree, and two records are equal when project id
 * and version match.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VersionSigEvidence implements Comparable<VersionSigEvidence> {

    /**
     * Keys are SignatureType constant names as returned by toString, which is how every lookup in
     * this class reads them; values are the distinct signature values of that type.
     */
    private final Map<String, Set<String>> sigMap;
    private final Long sigCount;
    private final Double totalRank;
    private final UUID releaseId;
    private final UUID downloadReleaseId;
    private final UUID projectUuid;
    private final String version;
    private final String projectName;
    private final String pathMatch;
    private final UUID channelReleaseId;
    private final String channelVersion;

    private Long deepSize;
    private Long deepFileCount;
    private Long deepDirCount;
    /**
     * Starts at 0 and changes only through setComponentCount; neither constructor sets it.
     */
    private Integer componentCount = 0;
    private VersionSigEvidence parent;

    private List<VersionSigEvidence> bomChildren = Lists.newArrayList();

    @JsonCreator
    public VersionSigEvidence(@JsonProperty("sigMap") final Map<String, Set<String>> sigMap, @JsonProperty("sigCount") final Long sigCount,
            @JsonProperty("deepSize") final Long deepSize, @JsonProperty("deepFileCount") final Long deepFileCount, @JsonProperty("deepDirCount") final Long deepDirCount,
            @JsonProperty("totalRank") final Double totalRank, @JsonProperty("releaseId") final UUID releaseId, @JsonProperty("downloadReleaseId") final UUID downloadReleaseId,
            @JsonProperty("channelReleaseId") final UUID channelReleaseId, @JsonProperty("projectUuid") final UUID projectUuid, @JsonProperty("version") final String version,
            @JsonProperty("channelVersion") final String channelVersion, @JsonProperty("pathMatch") final String pathMatch, @JsonProperty("projectName") final String projectName) {
        super();
        this.sigMap = sigMap;
        this.sigCount = sigCount;
        this.deepSize = deepSize;
        this.deepFileCount = deepFileCount;
        this.deepDirCount = deepDirCount;
        this.totalRank = totalRank;
        this.releaseId = releaseId;
        this.downloadReleaseId = downloadReleaseId;
        this.channelReleaseId = channelReleaseId;
        this.projectUuid = projectUuid;
        this.version = version;
        this.channelVersion = channelVersion;
        this.pathMatch = pathMatch;
        this.projectName = projectName;
    }

    /**
     * Copies identity, version and rank from vse, then rebuilds sigMap, the counts and pathMatch
     * from evidenceSet alone; componentCount, parent and children start fresh in the new record.
     */
    public VersionSigEvidence(final VersionSigEvidence vse, final Set<EvidenceNode> evidenceSet) {
        this.releaseId = vse.getReleaseId();
        this.downloadReleaseId = vse.getDownloadReleaseId();
        this.channelReleaseId = vse.getChannelReleaseId();
        this.projectUuid = vse.getProjectUuid();
        this.version = vse.getVersion();
        this.channelVersion = vse.getChannelVersion();
        this.projectName = vse.getProjectName();
        this.totalRank = vse.getTotalRank();
        sigMap = new HashMap<>();
        // Build new sig count and deep size.
        Long lSigCount = 0L;
        Long lDeepSize = 0L;
        Long lDeepFileCount = 0L;
        Long lDeepDirCount = 0L;
        String lPathMatch = "";
        // sigCount becomes the number of nodes and the three deep totals are sums over them; an
        // empty set gives zeros, an empty map and an empty pathMatch.
        for (EvidenceNode evidenceNode : evidenceSet) {
            lSigCount++;
            lDeepSize += evidenceNode.getSize();
            lDeepFileCount += evidenceNode.getFileCount();
            lDeepDirCount += evidenceNode.getDirectoryCount();
            if (!sigMap.containsKey(evidenceNode.getSignatureType().toString())) {
                sigMap.put(evidenceNode.getSignatureType().toString(), new HashSet<String>());
            }
            // Appends each of the node's path scraps that occurs inside vse's pathMatch, in
            // iteration order, with no separator and no de-duplication; with pathMatch "lib/core",
            // scraps "lib/" and "x" add only "lib/".
            for (int index = 0; index < evidenceNode.getPathScraps().length; index++) {
                String pathFragment = evidenceNode.getPathScraps()[index];
                if (vse.getPathMatch().contains(pathFragment)) {
                    lPathMatch += pathFragment;
                }
            }
            // Nodes with the same type and value collapse into one set entry, though each still
            // counts once in sigCount and in the totals.
            sigMap.get(evidenceNode.getSignatureType().toString()).add(evidenceNode.getSignatureValue());
        }
        this.sigCount = lSigCount;
        this.deepSize = lDeepSize;
        this.deepFileCount = lDeepFileCount;
        this.deepDirCount = lDeepDirCount;
        this.pathMatch = lPathMatch;
    }

    public Long getSigCount() {
        return sigCount;
    }

    public Long getDeepSize() {
        return deepSize;
    }

    public Long getDeepFileCount() {
        return deepFileCount;
    }

    public Long getDeepDirCount() {
        return deepDirCount;
    }

    public Map<String, Set<String>> getSigMap() {
        return sigMap;
    }

    public Integer getComponentCount() {
        return componentCount;
    }

    public void setComponentCount(Integer componentCount) {
        this.componentCount = componentCount;
    }

    public void setDeepSize(Long deepSize) {
        this.deepSize = deepSize;
    }

    public void setDeepFileCount(Long deepFileCount) {
        this.deepFileCount = deepFileCount;
    }

    public void setDeepDirCount(Long deepDirCount) {
        this.deepDirCount = deepDirCount;
    }

    public Double getTotalRank() {
        return totalRank;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    public UUID getDownloadReleaseId() {
        return downloadReleaseId;
    }

    public UUID getProjectUuid() {
        return projectUuid;
    }

    public String getVersion() {
        return version;
    }

    public String getPathMatch() {
        return pathMatch;
    }

    public String getProjectName() {
        return projectName;
    }

    public UUID getChannelReleaseId() {
        return channelReleaseId;
    }

    public String getChannelVersion() {
        return channelVersion;
    }

    /**
     * Keeps every record whose set for sigType holds the signature, sorts them with compareTo and
     * returns the head, the one with the highest weight and then rank; absent when none match.
     */
    public static Optional<VersionSigEvidence> findBySignature(final List<VersionSigEvidence> vseList, final SignatureType sigType, final String signature) {
        List<VersionSigEvidence> retValOptionList = new ArrayList<>();
        for (final VersionSigEvidence vse : vseList) {
            Set<String> sigSet = vse.getSigMap().get(sigType.toString());
            if (sigSet != null && sigSet.contains(signature)) {
                retValOptionList.add(vse);
            }
        }
        Collections.sort(retValOptionList);
        return retValOptionList.isEmpty() ? Optional.<VersionSigEvidence> absent() : Optional.fromNullable(retValOptionList.iterator().next());
    }

    /**
     * False when the map has no entry for the type or holds an empty set for it.
     */
    public boolean containsSignature(final SignatureType signatureType, final String signatureValue) {
        final Set<String> signatures = getSigMap().get(signatureType.toString());
        if (signatures != null && !signatures.isEmpty()) {
            return signatures.contains(signatureValue);
        } else {
            return false;
        }
    }

    public VersionSigEvidence getParent() {
        return parent;
    }

    /**
     * Also appends this record to the new parent's children, so each call adds an entry; passing
     * null only clears the link, and an earlier parent's list is left as it was.
     */
    public void setParent(VersionSigEvidence parent) {
        this.parent = parent;
        if (parent != null) {
            parent.getBomChildren().add(this);
        }
    }

    /**
     * Searches the children depth-first, matching by equals, so any record with the same project
     * id and version counts; the recursion keeps no visited set, so the links must not form a
     * cycle.
     */
    public boolean isAncestor(VersionSigEvidence potentialDescendant) {
        for (VersionSigEvidence vse : bomChildren) {
            if (vse.equals(potentialDescendant)) {
                return true;
            }
            if (vse.isAncestor(potentialDescendant)) {
                return true;
            }
        }
        return false;
    }

    public List<VersionSigEvidence> getBomChildren() {
        return bomChildren;
    }

    /**
     * Replaces the list as given, without setting the parent field of its members.
     */
    public void setBomChildren(List<VersionSigEvidence> bomChildren) {
        this.bomChildren = bomChildren;
    }

    /**
     * Identity is project id plus version only; both must be non-null on this record or the call
     * throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VersionSigEvidence && this.projectUuid.equals(((VersionSigEvidence) o).getProjectUuid()) && this.version.equals(((VersionSigEvidence) o).getVersion());
    }

    @Override
    public int hashCode() {
        // Hashes the joined text of the same two fields, so equal records get equal hashes.
        return (this.projectUuid.toString() + this.version).hashCode();
    }

    @Override
    public String toString() {
        // Includes the computed weight, so printing runs the full scoring in getSigTypeWeight.
        return Objects
            .toStringHelper(this)
            .omitNullValues()
            .add("projectName", projectName)
            .add("version", version)
            .add("totalRank", totalRank)
            .add("sigMap", sigMap)
            .add("pathMatch", pathMatch)
            .add("sigWeight", getSigTypeWeight())
            .add("sigCount", sigCount)
            .add("deepSize", deepSize)
            .add("deepFileCount", deepFileCount)
            .add("deepDirCount", deepDirCount)
            .add("componentCount", componentCount)
            .add("releaseId", releaseId)
            .add("downloadReleaseId", downloadReleaseId)
            .add("channelReleaseId", channelReleaseId)
            .add("projectUuid", projectUuid)
            .add("channelVersion", channelVersion)
            .toString();
    }

    /**
     * Scores only the first type present, in the order DEEP_WITH_SIZE, DEEP_NO_SIZE,
     * STRUCTURE_ONLY, MATCH_CLEAN_SHA1, MATCH_SHA1; evidence of shallow types alone scores 0.
     */
    public  int getSigTypeWeight() {
        int retVal = 0;
        if (sigMap.containsKey(SignatureType.DEEP_WITH_SIZE.toString())) {
            // Multiplies files by the number of signatures, and by 30 when the rank is positive,
            // so 10 files, rank 0.5 and 2 signatures give 600. The += casts the long product back
            // to int, so very large counts wrap.
            retVal += deepFileCount * ((totalRank > 0.0) ? 30 : 1) * sigMap.get(SignatureType.DEEP_WITH_SIZE.toString()).size();
        } else if (sigMap.containsKey(SignatureType.DEEP_NO_SIZE.toString())) {
            // Same shape with a factor of 5, so 10 files, a positive rank and 1 signature give 50.
            retVal += deepFileCount * ((totalRank > 0.0) ? 5 : 1) * sigMap.get(SignatureType.DEEP_NO_SIZE.toString()).size();
        } else if (sigMap.containsKey(SignatureType.STRUCTURE_ONLY.toString())) {
            // Structure-only evidence scores directories times signatures and returns here, so the
            // pathMatch multiplier below never applies to it.
            retVal += deepDirCount * sigMap.get(SignatureType.STRUCTURE_ONLY.toString()).size();
            return retVal;
        } else if (sigMap.containsKey(SignatureType.MATCH_CLEAN_SHA1.toString())) {
            // SHA-1 evidence scores 1 per distinct signature value.
            retVal += 1 * sigMap.get(SignatureType.MATCH_CLEAN_SHA1.toString()).size();
        } else if (sigMap.containsKey(SignatureType.MATCH_SHA1.toString())) {
            retVal += 1 * sigMap.get(SignatureType.MATCH_SHA1.toString()).size();
        }
        // A non-empty pathMatch multiplies the score by its length, so 600 with pathMatch "lib/"
        // becomes 2400.
        if (pathMatch.length() > 0) {
            retVal = retVal * pathMatch.length();
        }
        return retVal;
    }

    /**
     * Orders best first: a higher weight sorts ahead, so an ascending sort puts the strongest
     * record at the head, as findBySignature relies on.
     */
    @Override
    public int compareTo(VersionSigEvidence that) {
        // Compare #1 - Sig weight comparison.
        if (this.getSigTypeWeight() < that.getSigTypeWeight()) {
            return 1;
        }
        if (this.getSigTypeWeight() > that.getSigTypeWeight()) {
            return -1;
        }
        // Compare #2 - total rank
        if (this.getTotalRank() < that.getTotalRank()) {
            return 1;
        }
        if (this.getTotalRank() > that.getTotalRank()) {
            return -1;
        }
        // Last case, arbitrary order.
        return releaseId.compareTo(that.getReleaseId());
    }
}
