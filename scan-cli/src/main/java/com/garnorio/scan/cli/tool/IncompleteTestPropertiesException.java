/*
 * Unchecked exception offering the usual RuntimeException constructors, each passing its arguments
 * to the superclass, so callers need not declare it.
 */
package com.garnorio.scan.cli.tool;

public class IncompleteTestPropertiesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IncompleteTestPropertiesException() {
    }

    public IncompleteTestPropertiesException(final String message) {
        super(message);
    }

    public IncompleteTestPropertiesException(final Throwable cause) {
        super(cause);
    }

    public IncompleteTestPropertiesException(final String message,
            final Throwable cause) {
        super(message, cause);
    }

    /**
     * Exposes the superclass switches that turn off suppressed-exception recording and stack-trace
     * capture.
     */
    public IncompleteTestPropertiesException(final String message,
            final Throwable cause, final boolean enableSuppression,
            final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
