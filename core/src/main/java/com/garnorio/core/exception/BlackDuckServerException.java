package com.garnorio.core.exception;

/**
 * A failure inside the server-side plumbing (serialization, digests) rather than in business logic.
 */
public class BlackDuckServerException extends GarnoRioException {

    private static final long serialVersionUID = 1L;

    public BlackDuckServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
