package com.garnorio.core.tool.util;

/**
 * Thrown when a command line cannot be used as given; the tool prints the message and its usage.
 */
public class UsageException extends Exception {

    private static final long serialVersionUID = 1L;

    public UsageException(String message) {
        super(message);
    }
}
