package com.garnorio.core.page;

import java.util.List;

/**
 * One page of items and the total count of items across all pages.
 */
public class Page<T> {

    private final int totalCount;

    private final List<T> items;

    public Page(int totalCount, List<T> items) {
        this.totalCount = totalCount;
        this.items = items;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<T> getItems() {
        return items;
    }
}
