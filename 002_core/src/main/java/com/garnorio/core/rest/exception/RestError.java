package com.garnorio.core.rest.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class RestError extends AbstractRestError {

    /**
     * The error code is bound to the JSON property "order", not "errorCode".
     */
    public RestError(final @JsonProperty("order") String errorCode, final @JsonProperty("errorMessage") String errorMessage,
            @JsonProperty("arguments")
            final Map<String, String> arguments) {
        super(errorCode, errorMessage, arguments);
    }

}
