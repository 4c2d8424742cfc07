/*
 * Accumulates the signature evidence gathered for one project and the statistics drawn from it.
 * addSignatureData records each signature once, keyed by its encoded pair, along with the release
 * and version count first seen for it, and keeps adding file paths and scan node ids on every
 * call. doPathComponentHashes then tallies path-component hashes across all recorded signatures,
 * and the getters read hashes, paths and release counts back out. The no-argument constructor
 * leaves sigWithFilesMap null, so setSigWithFilesMap must be called before any signature method.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

public class ProjectDescriptor {
    private UUID projectId;
    /**
     * Highest versionCount seen on a first insert in addSignatureData; the JSON constructor does
     * not take it.
     */
    private long maxVersionCount = 0;
    private Set<UUID> releaseSet = new HashSet<>();
    private Map<String, Integer> pathComponentHashCount = new HashMap<>();
    private Map<String, SigWithFilePathData> sigWithFilesMap;
    /**
     * Keyed by the bare signature value, not the encoded pair, so the same value under two
     * signature types shares one set of scan node ids.
     */
    private Map<String, Set<Long>> scanMatchNodeSet = new HashMap<>();

    public ProjectDescriptor() {
    }

    @JsonCreator
    public ProjectDescriptor(@NotNull @JsonProperty("projectId") UUID projectId,
            @NotNull @JsonProperty("releaseSet") Set<UUID> releaseSet,
            @NotNull @JsonProperty("pathComponentHashCount") Map<String, Integer> pathComponentHashCount,
            @NotNull @JsonProperty("sigWithFilesMap") Map<String, SigWithFilePathData> sigWithFilesMap,
            @NotNull @JsonProperty("scanMatchNodeSet") Map<String, Set<Long>> scanMatchNodeSet) {
        // Only this map is checked; the other @NotNull arguments are stored without a check.
        Preconditions.checkNotNull(sigWithFilesMap);
        this.projectId = projectId;
        this.releaseSet = releaseSet;
        this.pathComponentHashCount = pathComponentHashCount;
        this.sigWithFilesMap = sigWithFilesMap;
        this.scanMatchNodeSet = scanMatchNodeSet;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public Map<String, SigWithFilePathData> getSigWithFilesMap() {
        return sigWithFilesMap;
    }

    public SigWithFilePathData getSigWithFilePathData(SignaturePair signature) {
        Preconditions.checkNotNull(signature);
        return sigWithFilesMap.get(signature.toEncodedPair());
    }

    public boolean contains(SignaturePair signature) {
        Preconditions.checkNotNull(signature);
        return sigWithFilesMap.containsKey(signature.toEncodedPair());
    }

    /**
     * Only the first call for an encoded pair can raise maxVersionCount and add to releaseSet, and
     * its releaseId and versionCount stay on the entry; later calls for that pair just add the
     * path and scan node id. Example: (A,5,r1), (B,3,r2), (A,9,r3) leaves the maximum at 5 and
     * releaseSet {r1,r2}. The return is the running field, not getMaxVersionCount.
     */
    public long addSignatureData(SignaturePair signature, long versionCount, UUID releaseId, String path, Long scanMatchNodeId) {
        Preconditions.checkNotNull(signature);
        if (!contains(signature)) {
            if (versionCount > maxVersionCount) {
                maxVersionCount = versionCount;
            }
            releaseSet.add(releaseId);
            sigWithFilesMap.put(signature.toEncodedPair(), new SigWithFilePathData(signature, releaseId, versionCount));
        }
        if (!scanMatchNodeSet.containsKey(signature.getSignatureValue())) {
            scanMatchNodeSet.put(signature.getSignatureValue(), new HashSet<>());
        }
        scanMatchNodeSet.get(signature.getSignatureValue()).add(scanMatchNodeId);
        sigWithFilesMap.get(signature.toEncodedPair()).addFilePath(path);
        return maxVersionCount;
    }

    public int getSigCount() {
        return sigWithFilesMap.size();
    }

    public long getMaxVersionCount() {
        // Takes the larger of the distinct release count and the highest version count, e.g. 7
        // releases with maximum 5 gives 7.
        return Math.max(releaseSet.size(), maxVersionCount);
    }

    /**
     * Counts, for each path-component hash, how many recorded signatures carry it. Each call adds
     * onto existing counts, so running it twice doubles them, and signatures added afterward are
     * not counted until it runs again.
     */
    public void doPathComponentHashes() {
        for (SigWithFilePathData sigWithFilePathData : sigWithFilesMap.values()) {
            for (String pathComponentSig : sigWithFilePathData.getFilePathComponentSigSet()) {
                if (pathComponentHashCount.get(pathComponentSig) == null) {
                    pathComponentHashCount.put(pathComponentSig, 1);
                } else {
                    int newVal = pathComponentHashCount.get(pathComponentSig) + 1;
                    pathComponentHashCount.put(pathComponentSig, newVal);
                }
            }
        }
    }

    public Set<String> getHashes(SignatureType sigType) {
        Set<String> retVal = new HashSet<>();
        for (String sig : sigWithFilesMap.keySet()) {
            // Rebuilds a SignaturePair from each encoded key to read its type and value.
            SignaturePair thisSig = new SignaturePair(sig);
            if (thisSig.getSignatureType().equals(sigType)) {
                retVal.add(thisSig.getSignatureValue());
            }
        }
        return retVal;
    }

    public Set<String> getPathComponents(SignatureType sigType) {
        Set<String> retVal = new HashSet<>();
        for (Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            SignaturePair thisSig = new SignaturePair(thisEntry.getKey());
            if (thisSig.getSignatureType().equals(sigType)) {
                SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
                // The file path set holds both the full paths and the kept path components, so
                // both end up in the result.
                retVal.addAll(sigWithFilePathData.getFilePathSet());
            }
        }
        return retVal;
    }

    public Set<String> getPathComponents() {
        Set<String> retVal = new HashSet<>();
        for (Map.Entry<String, SigWithFilePathData> thisEntry : sigWithFilesMap.entrySet()) {
            SigWithFilePathData sigWithFilePathData = thisEntry.getValue();
            retVal.addAll(sigWithFilePathData.getFilePathSet());
        }
        return retVal;
    }

    public Set<UUID> getReleaseSet() {
        return releaseSet;
    }

    public void setReleaseSet(Set<UUID> releaseSet) {
        this.releaseSet = releaseSet;
    }

    public Map<String, Integer> getPathComponentHashCount() {
        return pathComponentHashCount;
    }

    public void setPathComponentHashCount(Map<String, Integer> pathComponentHashCount) {
        this.pathComponentHashCount = pathComponentHashCount;
    }

    public void setProjectId(UUID projectId) {
        this.projectId = projectId;
    }

    public void setMaxVersionCount(long maxVersionCount) {
        this.maxVersionCount = maxVersionCount;
    }

    public void setSigWithFilesMap(Map<String, SigWithFilePathData> sigWithFilesMap) {
        this.sigWithFilesMap = sigWithFilesMap;
    }

    public Map<String, Set<Long>> getScanMatchNodeSet() {
        return scanMatchNodeSet;
    }

    @Override
    public String toString() {
        Objects.ToStringHelper retVal = Objects.toStringHelper(this).omitNullValues()
                .add("projectId", projectId)
                .add("maxVersionCount", maxVersionCount)
                .add("releaseSet", releaseSet)
                .add("pathComponentHashCount", pathComponentHashCount);

        // Each signature entry is printed under its encoded key.
        for (Map.Entry<String, SigWithFilePathData> entry : sigWithFilesMap.entrySet()) {
            retVal.add(entry.getKey(), entry.getValue().toString());
        }
        return retVal.toString();

    }

}
