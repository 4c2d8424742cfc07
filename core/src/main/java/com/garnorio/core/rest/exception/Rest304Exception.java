/*
 * Signals an HTTP 304 Not Modified outcome as a RestException, passing the given error data and
 * cause up to the parent.
 */
package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * Represents HTTP 304 not modified response
 *
 */

public class Rest304Exception extends RestException {

    private static final long serialVersionUID = -2567054208663488378L;

    public Rest304Exception(final RestErrorData error, final Throwable cause) {
        super(HttpStatus.NOT_MODIFIED, error, cause);
    }

}
