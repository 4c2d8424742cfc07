/*
 * Concrete error type that Jackson can build from JSON: the annotated constructor maps the
 * errorCode, errorMessage and arguments fields into AbstractRestError.
 */
package com.garnorio.core.rest.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class RestError extends AbstractRestError {

    public RestError(final @JsonProperty("errorCode") String errorCode, final @JsonProperty("errorMessage") String errorMessage,
            @JsonProperty("arguments")
            final Map<String, String> arguments) {
        super(errorCode, errorMessage, arguments);
    }

}
