/*
 * Turns a comma-separated filter of name:value pairs into an RQL expression, wrapping each pair as
 * contains(name,value) and joining two or more inside and(...).
 */
package com.garnorio.core.util;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Converts query based filter to RQL
 *
 */
public class QueryToRqlConverter {

    public static String convertToRql(final String q) {
        String rqlString = null;
        // A null query yields null, and so does a query in which no piece contains a colon.
        if (q == null) {
            return rqlString;
        }
        final Iterable<String> queries = Splitter.on(',').trimResults().split(q);
        final Iterable<String> rqlQueries = FluentIterable.from(queries).transform(new Function<String, String>() {

            @Override
            public String apply(final String input) {
                // Splitting at most once keeps later colons in the value, so "a:b:c" becomes
                // contains(a,b:c); a piece without a colon is dropped.
                final List<String> splitStr = Splitter.on(':').limit(2).trimResults().splitToList(input);
                if (splitStr.size() < 2) {
                    return null;
                }
                return "contains(" + splitStr.get(0) + "," + splitStr.get(1) + ")";
            }
        }).filter(Predicates.notNull());
        final List<String> listQuery = Lists.newArrayList(rqlQueries.iterator());

        if (!listQuery.isEmpty()) {
            if (listQuery.size() > 1) {
                // For "name:foo,type:bar" this gives and(contains(name,foo), contains(type,bar)),
                // using the ", " separator of List.toString.
                rqlString = "and(" + listToStringWithNoBrackets(listQuery) + ")";
            } else {
                rqlString = listToStringWithNoBrackets(listQuery);
            }
        }
        return rqlString;
    }

    private static String listToStringWithNoBrackets(final List<String> list) {
        return list.toString().replace('[', ' ').replace(']', ' ').trim();
    }

}
