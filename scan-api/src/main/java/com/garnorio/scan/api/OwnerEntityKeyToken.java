/*
 * Joins a type and an id into one string split by '#', and splits such strings back into their
 * parts. The two-argument constructor gives a null token when either part is null, while the
 * string constructor keeps any input unchecked. getType and getId first call valid and throw
 * IllegalArgumentException carrying the token when it fails.
 */
package com.garnorio.scan.api;

/**
 * A wrapper class to ensure token is constructed properly and fetch type and id
 * parts
 */
public class OwnerEntityKeyToken {

    private final String token;

    private final char delim = '#';

    private final int delimLength = 1;

    public OwnerEntityKeyToken(final String type, final String id) {
        super();
        if (type == null || id == null) {
            token = null;
        } else {
            token = type + delim + id;
        }
    }

    public OwnerEntityKeyToken(final String token) {
        super();
        this.token = token;
    }

    public boolean valid() {
        if (token == null || "".equals(token.trim())) {
            return false;
        }

        int delimIndex = token.indexOf(delim);

        if (token.length() < delimLength + 2) {
            return false;
        }

        // A delimIndex of -1 (no '#') or 0 (empty type) fails here.
        if (delimIndex < 1) {
            return false;
        }

        if (delimIndex >= token.length() - 1) {
            return false;
        }

        return true;

    }

    public String getId() {
        if (!valid()) {
            throw new IllegalArgumentException(token);
        }

        // Cuts at the first '#', so "t#a#b" gives id "a#b".
        return token.substring(token.indexOf(delim) + 1);

    }

    public String getType() {
        if (!valid()) {
            throw new IllegalArgumentException(token);
        }
        return token.substring(0, token.indexOf(delim));
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

}
