/*
 * Identifies one node of a tree by a string id, with its signatures per type and optional deep
 * directory and file counts; NodeSignatureTree nests these and IMatchApi.getMatches takes a
 * collection of them. Equality and hashing use the node id alone, so two signatures with the same
 * id collapse to one in a set even if their hashes differ.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class NodeSignature {
    final private String nodeId;
    final private Integer deepDirectoryCount;
    final private Integer deepFileCount;
    final private Map<SignatureType, String> signatures;

    public NodeSignature(@NotNull @JsonProperty("nodeId") String nodeId,
            @NotNull @JsonProperty("signatures") Map<SignatureType, String> signatures,
            @JsonProperty("deepDirectoryCount") Integer deepDirectoryCount,
            @JsonProperty("deepFileCount") Integer deepFileCount) {
        this.nodeId = nodeId;
        // The map is kept as given, not copied, and the @NotNull marks are not checked here, so a
        // null map makes getSignatureHash throw.
        this.signatures = signatures;
        this.deepDirectoryCount = deepDirectoryCount;
        this.deepFileCount = deepFileCount;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<SignatureType, String> getSignatures() {
        return signatures;
    }

    public Optional<String> getSignatureHash(@NotNull SignatureType signatureType) {
        // Returns absent when the type has no entry or maps to null.
        return Optional.fromNullable(signatures.get(signatureType));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NodeSignature))
            return false;

        return isSimilarTo((NodeSignature) o);
    }

    public Integer getDeepDirectoryCount() {
        return deepDirectoryCount;
    }

    public Integer getDeepFileCount() {
        return deepFileCount;
    }

    private boolean isSimilarTo(NodeSignature o) {
        return this.nodeId.equals(o.getNodeId());
    }

    @Override
    public int hashCode() {
        return getNodeId().hashCode();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).omitNullValues()
                .add("nodeId", nodeId)
                .add("signatures", signatures)
                .add("deepDirectoryCount", deepDirectoryCount == null ? "null" : deepDirectoryCount)
                .add("deepFileCount", deepFileCount == null ? "null" : deepFileCount)
                .toString();
    }
}
