package com.garnorio.core.tool.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;

import org.apache.commons.cli.ParseException;

/**
 * Process exit statuses of a command-line tool, numbered as in BSD sysexits.
 */
public enum ExitStatus {
    SUCCESS(0),
    FAILURE(1),
    USAGE(64),
    NO_INPUT(66),
    NO_HOST(68),
    SOFTWARE(70),
    CANNOT_CREATE(73),
    IO_ERROR(74),
    NO_PERMISSION(77);

    private final int status;

    ExitStatus(int status) {
        this.status = status;
    }

    /**
     * The number handed to {@code System.exit}.
     */
    public int status() {
        return status;
    }

    /**
     * 401 and 403 give NO_PERMISSION, 404 gives NO_INPUT, any 5xx gives SOFTWARE (the server failed)
     * and every other code FAILURE.
     */
    public static ExitStatus forHttpStatus(int httpStatus) {
        if (httpStatus == 401 || httpStatus == 403) {
            return NO_PERMISSION;
        } else if (httpStatus == 404) {
            return NO_INPUT;
        } else if (httpStatus >= 500 && httpStatus < 600) {
            return SOFTWARE;
        }
        return FAILURE;
    }

    /**
     * A bad command line gives USAGE. Subtypes are tested before their supertypes: a missing file
     * gives NO_INPUT, a denied access NO_PERMISSION, an unknown host NO_HOST, any other I/O failure
     * IO_ERROR and the rest SOFTWARE.
     */
    public static ExitStatus forThrowable(Throwable failure) {
        if (failure instanceof UsageException || failure instanceof ParseException) {
            return USAGE;
        } else if (failure instanceof FileNotFoundException || failure instanceof NoSuchFileException) {
            return NO_INPUT;
        } else if (failure instanceof AccessDeniedException || failure instanceof SecurityException) {
            return NO_PERMISSION;
        } else if (failure instanceof UnknownHostException) {
            return NO_HOST;
        } else if (failure instanceof IOException) {
            return IO_ERROR;
        }
        return SOFTWARE;
    }
}
