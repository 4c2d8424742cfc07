/*
 * Holds an error code, a message and a map of string arguments, all set once by the constructor
 * and read back through getters. Subclasses pass all three values up through super.
 */
package com.garnorio.core.rest.exception;

import java.util.Map;

public abstract class AbstractRestError {
    private final String errorCode;

    private final String errorMessage;

    private final Map<String, String> arguments;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public AbstractRestError(final String errorCode, final String errorMessage, final Map<String, String> arguments) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.arguments = arguments;

    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Returns the map stored at construction, not a copy; may be null.
     */
    public Map<String, String> getArguments() {
        return this.arguments;
    }

}
