/*
 * Stand-in for the BDIO library's ImmutableNode, written from its callers: an unmodifiable
 * snapshot of a node, so later changes to the model object do not reach the written node.
 */
package com.garnorio.bdio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImmutableNode implements Node {

    private final String id;
    private final String type;
    private final Map<String, Object> data;

    private ImmutableNode(Node node) {
        id = node.id();
        type = node.type();
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : node.data().entrySet()) {
            Object value = entry.getValue();
            copy.put(entry.getKey(), value instanceof List
                    ? Collections.unmodifiableList(new ArrayList<>((List<?>) value)) : value);
        }
        data = Collections.unmodifiableMap(copy);
    }

    public static ImmutableNode copyOf(Node node) {
        return node instanceof ImmutableNode ? (ImmutableNode) node : new ImmutableNode(node);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public Map<String, Object> data() {
        return data;
    }
}
