/*
 * Recursive tree of node signatures: each tree holds one node and the subtrees below it, both kept
 * as given without copying or null checks.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

public class NodeSignatureTree {
    final private NodeSignature node;

    final private List<NodeSignatureTree> children;

    public NodeSignatureTree(@NotNull @JsonProperty("node") NodeSignature node,
            @NotNull @JsonProperty("children") List<NodeSignatureTree> children) {
        this.node = node;
        this.children = children;
    }

    public NodeSignature getNode() {
        return node;
    }

    public List<NodeSignatureTree> getChildren() {
        return children;
    }
}
