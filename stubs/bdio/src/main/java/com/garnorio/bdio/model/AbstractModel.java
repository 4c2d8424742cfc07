/*
 * Stand-in for the common part of the BDIO library's model classes, written from their callers:
 * a mutable node whose setters store JSON values under the BDIO term names.
 */
package com.garnorio.bdio.model;

import com.garnorio.bdio.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractModel implements Node {

    private final String type;
    private final Map<String, Object> data = new LinkedHashMap<>();
    private String id;

    protected AbstractModel(String type) {
        this.type = type;
    }

    @Override
    public String id() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public Map<String, Object> data() {
        return data;
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * A null value unsets the property.
     */
    protected void put(String term, Object value) {
        if (value != null) {
            data.put(term, value);
        } else {
            data.remove(term);
        }
    }

    @SuppressWarnings("unchecked")
    protected void add(String term, Object value) {
        ((List<Object>) data.computeIfAbsent(term, k -> new ArrayList<>())).add(value);
    }
}
