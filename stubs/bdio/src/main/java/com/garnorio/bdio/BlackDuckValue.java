/*
 * Stand-in for the BDIO library's value constants, written from its callers: the external
 * identifier system types.
 */
package com.garnorio.bdio;

public final class BlackDuckValue {

    public static final String EXTERNAL_IDENTIFIER_NPM = "npmjs";

    public static final String EXTERNAL_IDENTIFIER_RUBYGEMS = "rubygems";

    private BlackDuckValue() {
    }
}
