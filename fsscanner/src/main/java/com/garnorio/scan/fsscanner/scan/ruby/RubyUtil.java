/*
 * Collects small helpers that give the Ruby scanning code Ruby-like behaviour in Java. CONFIG
 * supplies an arch string built from JVM system properties, and scan yields successive regex
 * matches lazily. m builds functions that fill $n group placeholders, and caseOn starts a
 * case/when evaluator that Gem.Platform uses to map os names. The evaluator is a two-state chain:
 * it stays Unmatched until a when/then pattern fully matches. It then becomes Matched and skips
 * every later case until end returns the value.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholder for various non standard library utilities that have Ruby semantics.
 */
class RubyUtil {

    private RubyUtil() {
    }

    static Map<String, String> CONFIG() {
        // Built from os.arch, the word java and the Java specification version, e.g.
        // amd64-java-17, which Gem.Platform parses as cpu amd64, os java, version 17; a new map is
        // built on every call.
        return ImmutableMap.<String, String>builder().put("arch",
                String.format("%s-%s-%s", StandardSystemProperty.OS_ARCH.value(), "java", StandardSystemProperty.JAVA_SPECIFICATION_VERSION.value()))
                .build();
    }

    static <T> List<T> Array(T value) {
        // A List is returned as it is, any other non-null value is wrapped in a one-element list,
        // and null gives an empty list.
        if (value instanceof List) {
            return (List<T>) value;
        } else if (value != null) {
            return Lists.newArrayList(value);
        } else {
            return new ArrayList<T>();
        }
    }

    /**
     * Ruby's String scan method returns an array of the matched strings.
     *
     * @param pattern the pattern to look for.
     * @param value   the string to scan for
     *
     * @return the matches as a fluent iterable.
     */
    static FluentIterable<String> scan(final Pattern pattern, final String value) {
        // Each iterator gets its own Matcher, so the result can be iterated again, and matches are
        // found one at a time as it is consumed.
        return FluentIterable.from(new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return new AbstractIterator<String>() {
                    private Matcher m = pattern.matcher(value);

                    @Override
                    protected String computeNext() {
                        if (m.find()) {
                            // Returns the whole match, not its groups; the next call continues
                            // searching after it.
                            return m.group();
                        } else {
                            return endOfData();
                        }
                    }

                };
            }
        });
    }

    static <K, V> Map<K, V> merge(final Map<K, V> m, final K k, final V v) {
        // A null value removes the key, so a map updated only through merge holds no null values;
        // the same map is returned for chaining.
        if (v != null) {
            m.put(k, v);
        } else {
            m.remove(k);
        }
        return m;
    }

    static Optional<Object> o(Object value) {
        return Optional.fromNullable(value);
    }

    static Optional<String> s(Object value) {
        // Casts before wrapping, so a non-String value throws ClassCastException instead of giving
        // absent; b behaves the same for Boolean.
        return Optional.fromNullable(((String) value));
    }

    static Optional<Boolean> b(Object value) {
        return Optional.fromNullable((Boolean) value);
    }

    interface Consumer<T> {
        void accept(T value);
    }

    /**
     * Look for ruby's #$\d+ sigils and replace it with the matching subpattern.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\d+)");

    /**
     * A bogus implementation of ruby perlisms in java
     *
     * @param items the items to make perl sugar out of.
     *
     * @return a function that fills the $n placeholders of the items with the matcher's groups.
     */
    static Function<Matcher, String[]> m(final String... items) {
        return new Function<Matcher, String[]>() {
            @Override
            public String[] apply(final Matcher matcher) {
                // Works on a copy so the same function can be applied again with another matcher.
                String[] result = Arrays.copyOf(items, items.length);
                for (int i = 0; i < result.length; i++) {
                    if (result[i] != null) {
                        Matcher m = PLACEHOLDER.matcher(result[i]);
                        StringBuffer resultBuffer = new StringBuffer();
                        while (m.find()) {
                            // Each $n becomes group n of the matched input, with a group that took
                            // no part counted as empty; quoteReplacement keeps any $ or backslash
                            // in the group text literal, and a $n beyond the pattern's group count
                            // throws.
                            m.appendReplacement(resultBuffer, Matcher.quoteReplacement(Strings.nullToEmpty(matcher.group(Integer.parseInt(m.group(1))))));
                        }
                        // An item that ends up empty becomes null: m(darwin, $1) gives [darwin,
                        // 10] for darwin10 and [darwin, null] for plain darwin; null items stay
                        // null.
                        result[i] = Strings.emptyToNull(m.appendTail(resultBuffer).toString());
                    }
                }
                return result;
            }
        };
    }

    /**
     * Inspired by Ruby's case/when statement.
     *
     * @param input the value to match
     *
     * @return an evaluator with no case matched yet
     */
    static <T> CaseEvaluator<T> caseOn(final CharSequence input) {
        return new CaseEvaluator.Unmatched<T>(input);
    }

    abstract static class CaseEvaluator<T> {

        class CaseValue {
            /**
             * The base version returns the enclosing evaluator unchanged; Unmatched overrides it
             * to test patterns, while Matched's shared instance keeps it to skip the case.
             */
            CaseEvaluator<T> then(Function<Matcher, T> consumer) {
                return CaseEvaluator.this;
            }
        }

        abstract CaseValue when(String... pattern);

        abstract CaseEvaluator<T> orElse(T value);

        abstract T end();

        private static class Unmatched<T> extends CaseEvaluator<T> {

            private final CharSequence input;

            private Unmatched(CharSequence input) {
                this.input = input;
            }

            @Override
            CaseValue when(final String... pattern) {
                return new CaseValue() {
                    @Override
                    CaseEvaluator<T> then(final Function<Matcher, T> consumer) {
                        // Patterns are tried in order and compiled on each call; matches requires
                        // the whole input to match, and the function runs only for the first case
                        // that matches.
                        for (String p : pattern) {
                            Matcher matcher = Pattern.compile(p).matcher(input);
                            if (matcher.matches()) {
                                return new Matched<T>(consumer.apply(matcher));
                            }
                        }
                        // No pattern matched, so the chain continues from this same Unmatched
                        // evaluator.
                        return super.then(consumer);
                    }
                };
            }

            @Override
            CaseEvaluator<T> orElse(T value) {
                // The default applies only when no earlier case matched.
                return new Matched<T>(value);
            }

            @Override
            T end() {
                // Reached when no case matched and no orElse was given.
                throw new IllegalStateException("Unmatched input: '" + input + "'");
            }
        }

        private static class Matched<T> extends CaseEvaluator<T> {

            private final CaseValue ignore = new CaseValue();

            private final T result;

            private Matched(T result) {
                this.result = result;
            }

            @Override
            CaseValue when(String... pattern) {
                // Later cases are skipped without compiling their patterns, so their functions
                // never run.
                return ignore;
            }

            @Override
            CaseEvaluator<T> orElse(T value) {
                // Keeps the first result; a default given after a match is ignored.
                return this;
            }

            @Override
            T end() {
                return result;
            }
        }
    }
}
