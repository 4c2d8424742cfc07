/*
 * Holds an error code, message and argument map, which go to the parent class, plus an optional
 * list of nested errors; the annotated constructor lets Jackson build it from a JSON error body.
 */
package com.garnorio.core.rest.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class RestErrorData extends AbstractRestError {
    private final List<RestError> errors;

    public RestErrorData(final String errorCode, final String errorMessage, final Map<String, String> arguments) {
        super(errorCode, errorMessage, arguments);
        // Without a nested list, getErrors returns null rather than an empty list.
        this.errors = null;
    }

    /**
     * Errors may be absent and then stays null.
     */
    public RestErrorData(final @JsonProperty("errorCode") String errorCode, final @JsonProperty("errorMessage") String errorMessage,
            @JsonProperty("arguments")
            final Map<String, String> arguments, @JsonProperty("errors")
            final List<RestError> errors) {
        super(errorCode, errorMessage, arguments);

        this.errors = errors;
    }

    public List<RestError> getErrors() {
        return this.errors;
    }
}
