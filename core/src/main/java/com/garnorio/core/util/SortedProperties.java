package com.garnorio.core.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Properties implementation which is sorted lexicographically when saved to a stream.
 *
 * Many methods operate on a copy in order to not rely upon the
 * synchronized methods of extended class.
 *
 *
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Orders keys by their toString() value, so keys whose strings are equal count as duplicates
     * in the sorted sets.
     */
    private static final Comparator<Object> OBJECT_KEY_COMPARATOR = (left, right) -> {
        final String leftString = left.toString();
        final String rightString = right.toString();
        return leftString.compareTo(rightString);
    };

    private static final Comparator<Map.Entry<Object, Object>> ENTRY_COMPARATOR = (left, right) -> {
        final Object leftKey = left.getKey();
        final Object rightKey = right.getKey();
        return OBJECT_KEY_COMPARATOR.compare(leftKey, rightKey);
    };

    public SortedProperties() {
        super();
    }

    /**
     * Wraps given {@link Properties} object.
     *
     * @param properties
     */
    public SortedProperties(final Properties properties) {
        // The argument becomes the defaults, used for lookups; its entries are not copied into
        // this table.
        super(properties);
    }

    /* (non-Javadoc)
     *
     * @see java.util.Properties#keys() */
    @Override
    public synchronized Enumeration<Object> keys() {
        // Sorts a snapshot of the keys, so the returned enumeration does not reflect later
        // changes.
        final Set<Object> keySet = super.keySet();
        final List<Object> sortedKeys = keySet.stream()
                .sorted((left, right) -> left.toString().compareTo(right.toString()))
                .collect(Collectors.toList());
        return Collections.enumeration(sortedKeys);
    }

    /* (non-Javadoc)
     *
     * @see java.util.Properties#keySet() */
    @Override
    public Set<Object> keySet() {
        // Returns a sorted copy: removals or additions on it do not affect these properties. Keys
        // from the defaults are not included.
        final Set<Object> keySet = super.keySet();
        return keySet.stream()
                .collect(Collectors.toCollection(() -> new TreeSet<>(OBJECT_KEY_COMPARATOR)));
    }

    /**
     * {@inheritDoc}
     *
     * @see java.util.Properties#entrySet()
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        final Set<Map.Entry<Object, Object>> entrySet = super.entrySet();
        // Sorted copy keyed by entry key, so iteration and any stream writing built on entrySet()
        // come out in key order.
        return entrySet.stream()
                .collect(Collectors.toCollection(() -> new TreeSet<>(ENTRY_COMPARATOR)));
    }
}
