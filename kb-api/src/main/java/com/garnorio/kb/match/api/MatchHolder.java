/*
 * Pairs one signature type with its best-matched nodes; IMatchApi.getMatches returns these as map
 * values. The constructor rejects null arguments and takes a Guava ImmutableList, so the list a
 * caller gets back cannot be changed.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MatchHolder {
    final private SignatureType signatureType;
    final private List<NodeInfo> bestMatchedNodes;

    public MatchHolder(@JsonProperty("signatureType") SignatureType signatureType,
            @JsonProperty("bestMatchedNodes") ImmutableList<NodeInfo> bestMatchedNodes) {
        Preconditions.checkNotNull(signatureType);
        Preconditions.checkNotNull(bestMatchedNodes);
        this.signatureType = signatureType;
        this.bestMatchedNodes = bestMatchedNodes;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public List<NodeInfo> getBestMatchedNodes() {
        return bestMatchedNodes;
    }

    @Override
    public String toString() {
        // Each node is added under the same label "Node: " before the type and node count, so the
        // output repeats that label once per node.
        Objects.ToStringHelper stringHelper = Objects.toStringHelper(this).omitNullValues();
        for (NodeInfo ni : bestMatchedNodes) {
            stringHelper.add("Node: ", ni);
        }
        return stringHelper.add("signatureType", signatureType)
                .add("matchCount", bestMatchedNodes.size())
                .toString();
    }
}
