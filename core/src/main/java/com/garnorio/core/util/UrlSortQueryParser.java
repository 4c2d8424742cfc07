/*
 * Parses a URL sort parameter such as "name asc,date desc" into an ordered set of SortDescriptor
 * values. parseQuery first normalises whitespace and comma spacing, rejects the whole expression
 * if any comma-separated piece is empty, then turns each piece into a field plus an optional
 * direction.
 */
package com.garnorio.core.util;

import com.garnorio.core.page.SortDescriptor;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Utility class to parse the url sort
 *
 *
 */
public class UrlSortQueryParser {

    /**
     * Parses a comma separated sort expression such as "foo asc,bar desc" into sort descriptors.
     */
    public LinkedHashSet<SortDescriptor> parseQuery(final String sort) {
        if(StringUtils.isBlank(sort)) {
            return new LinkedHashSet<>();
        }
        String cleanSort = cleanSort(sort);

        final LinkedHashSet<SortDescriptor> sortDescriptors = new LinkedHashSet<>();
        final List<String> list = Splitter.on(",").splitToList(cleanSort);
        // One empty piece, as in "a asc,,b" or a trailing comma, makes the whole result empty
        // rather than partial.
        if(containsEmptyTokens(list)) {
            return new LinkedHashSet<>();
        }

        for(String token : list) {
            SortDescriptor sortDescriptor = singleSortDescriptor(token);
            // Only a piece with an unrecognised direction returns null, so that piece is dropped
            // while the others stay.
            if(sortDescriptor != null) {
                sortDescriptors.add(sortDescriptor);
            }
        }
        return sortDescriptors;

    }

    /**
     * Parses one sort expression element and returns SortDescriptor instance
     */
    private static SortDescriptor singleSortDescriptor(String token) {
        // After cleanSort no piece has leading spaces, so element 0 is the field; words past the
        // second are ignored, so "foo asc extra" still sorts ascending.
        final List<String> sortParam = Splitter.on(" ").omitEmptyStrings().splitToList(token);
        final String sortField = sortParam.get(0);
        Boolean direction = null;
        // A lone field gets a null direction; asc and desc match in any letter case.
        if (sortParam.size() == 1) {
            direction = null;
        } else if ("asc".equalsIgnoreCase(sortParam.get(1))) {
            direction = Boolean.TRUE;
        } else if ("desc".equalsIgnoreCase(sortParam.get(1))) {
            direction = Boolean.FALSE;
        } else {
            // Illegal direction - skip this element
            return null;
        }
        return new SortDescriptor(sortField, direction);
    }

    private static String cleanSort(String sort) {
        String cleanSort = sort.trim();
        // Reformats "  foo   asc ,   bar desc  " to "foo asc,bar desc"
        cleanSort = CharMatcher.WHITESPACE.collapseFrom(cleanSort, ' ');
        cleanSort = cleanSort.replaceAll("\\s*,\\s*", ",");
        return cleanSort;
    }

    private static boolean containsEmptyTokens(List<String> list) {
        return Iterables.any(list, new Predicate<String>() {

            @Override
            public boolean apply(String input) {
                return StringUtils.isBlank(input);
            }
        });
    }

}
