package com.garnorio.core.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to hold utility methods for {@link java.lang.String}
 *
 *
 */
public final class StringUtil {
    /**
     * Always CRLF, whatever the platform line separator.
     */
    public static final String NEW_LINE = "\r\n";
    public static final String REQUIRED_FOR_JPA = "required for JPA";

    private StringUtil() {
    }

    /**
     * Puts to the given map if and only if the given value is not null. Also, if the given value is a String, this
     * checks to see if it not blank.
     *
     * @param map
     *            the map that will have an entry added
     * @param key
     *            the key to add
     * @param value
     *            the value associated with the key
     * @return the previous value associated with key, or null if there was no mapping for key. (A null return can also
     *         indicate that the map previously associated null with key, if the implementation supports null values.)
     */
    public static Object putToMapIfNotNullOrBlank(final Map<String, Object> map, final String key, final Object value) {
        // Returns null both when nothing was stored and when the key previously had no mapping.
        // Callers cannot tell these cases apart.
        if (value != null) {
            if (!(value instanceof String)) {
                return map.put(key, value);
            } else {
                // Blank strings (empty or whitespace only) are skipped just like null.
                if (StringUtils.isNotBlank((String) value)) {
                    return map.put(key, value);
                }
            }
        }
        return null;
    }

    /**
     * Returns true if every given sequence is blank (null, empty or whitespace only), or if none are given.
     * Otherwise, returns false.
     *
     * @param charSequences
     *            the sequences of characters to examine.
     * @return true if all sequences are blank.
     */
    public static boolean areBlank(final CharSequence... charSequences) {
        // A null or empty argument array gives true.
        return checkBlank(true, charSequences);
    }

    /**
     * Returns true if no given sequence is blank (null, empty or whitespace only), or if none are given.
     * Otherwise, returns false.
     *
     * @param charSequences
     *            the sequences of characters to examine.
     * @return true if all sequences are not blank.
     */
    public static boolean areNotBlank(final CharSequence... charSequences) {
        // Also true for a null or empty argument array, so areBlank() and areNotBlank() are both
        // true with no arguments.
        return checkBlank(false, charSequences);
    }

    /**
     * Checks if sequences are blank or not.
     *
     * @param checkForBlank
     *            if TRUE every sequence has to be blank, else every sequence has to be not blank.
     * @param charSequences
     *            sequences of characters to examine.
     * @return true if every sequence matches the requested state.
     */
    private static boolean checkBlank(final boolean checkForBlank, final CharSequence... charSequences) {
        // Stops at the first sequence that does not match the requested state; a null element
        // counts as blank.
        if (charSequences != null) {
            for (final CharSequence cs : charSequences) {
                if (checkForBlank) {
                    if (StringUtils.isNotBlank(cs)) {
                        return false;
                    }
                } else {
                    if (StringUtils.isBlank(cs)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
