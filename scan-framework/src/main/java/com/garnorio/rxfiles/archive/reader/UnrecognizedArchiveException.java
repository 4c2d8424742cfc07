package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveException;

import javax.annotation.Nullable;

/**
 * Thrown when no Archiver could be found for the given stream signature.
 */
public class UnrecognizedArchiveException extends ArchiveException {

    private final String compressorName;

    public UnrecognizedArchiveException() {
        this(null);
    }

    public UnrecognizedArchiveException(@Nullable String compressorName) {
        super("No Archiver found for the stream signature"
                + (compressorName != null ? " (compressor was " + compressorName + ")" : ""));
        this.compressorName = compressorName;
    }

    /**
     * The name of the compressor that was detected.
     */
    @Nullable
    public final String compressorName() {
        return compressorName;
    }
}
