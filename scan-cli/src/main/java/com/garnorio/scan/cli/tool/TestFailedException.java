package com.garnorio.scan.cli.tool;

/**
 * Checked failure of the self test, such as a test file that could not be fetched.
 */
public class TestFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TestFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
