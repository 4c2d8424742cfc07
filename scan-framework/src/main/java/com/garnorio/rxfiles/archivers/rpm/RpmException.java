/*
 * Signals malformed RPM data, with the message built by String.format from the arguments.
 */
package com.garnorio.rxfiles.archivers.rpm;

import java.io.IOException;

public class RpmException extends IOException {

    public RpmException(String message, Object... args) {
        super(String.format(message, args));
    }
}
