/*
 * Signals an HTTP 404 Not Found outcome as a RestException carrying the given error data and
 * cause.
 */
package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * Represents HTTP 404 not found response
 *
 */

public class Rest404Exception extends RestException {

    public Rest404Exception(final RestErrorData error, final Throwable cause) {
        super(HttpStatus.NOT_FOUND, error, cause);
    }

}
