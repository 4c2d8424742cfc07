/*
 * Lets Jackson read a JSON object into this holder by passing its "items" array to the creator
 * constructor.
 */
package com.garnorio.core.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A JSON object that wraps a list: {"items": [...]}.
 */
public class ListHolder<T> {

    private final List<T> items;

    @JsonCreator
    public ListHolder(@JsonProperty("items") List<T> items) {
        // Keeps the given list itself, not a copy.
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }
}
