/*
 * Identifies an archive from its leading bytes and builds the reader that suits it. createReader
 * first probes a 12-byte head for a compression format. If one matches, it wraps a fresh stream in
 * a decompressor and probes the decompressed bytes instead. It then tries archive formats on 12,
 * 32 and 512 bytes in turn, and each probe reads ahead and resets so the stream still starts at
 * the same byte. ZIP and 7z readers get the byte source itself, other formats get a stream, and an
 * unknown format ends in UnrecognizedArchiveException.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.dump.DumpArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMAUtils;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZUtils;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import com.garnorio.rxfiles.archivers.rpm.RpmArchiveInputStream;
import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class ArchiveReaderFactory {
    /**
     * Name that archiverName returns for input that RpmArchiveInputStream.matches accepts.
     */
    public static final String RPM = "rpm";

    @Nullable
    private final Charset encoding;

    public ArchiveReaderFactory(@Nullable Charset encoding) {
        super();
        this.encoding = encoding;
    }

    @Nullable
    private String encodingName() {
        return (encoding != null ? encoding.name() : null);
    }

    /**
     * Compressed input is probed after decompression. For example, compressorName finds gzip in a
     * gzip-wrapped tar, and archiverName then finds tar in the first 512 decompressed bytes.
     */
    public @Nullable ArchiveReader<?> createReader(URI identifier, ResourceByteSource bytes) throws IOException, CompressorException, ArchiveException {
        // The head stream must support mark, as readAndReset checks. It serves only for probing,
        // because every later path either replaces it or hands the byte source itself to a reader.
        InputStream inputStream = bytes.openHead(512);
        // The first probe is 12 bytes. The archive check widens it to 32 and then 512 bytes only
        // when the smaller probe filled completely without a match.
        byte[] signature = new byte[12];
        int signatureLength = readAndReset(inputStream, signature);
        String compressorName = compressorName(signature, signatureLength);
        CompressorInputStream compressorStream = null;
        if (compressorName != null) {
            // Concatenation is on at first so that multi-member streams, such as several gzip
            // members back to back, are read through.
            compressorStream = new CompressorStreamFactory(true).createCompressorInputStream(compressorName, bytes.openBufferedStream());
            // BufferedInputStream supplies the mark and reset that readAndReset needs on the
            // decompressed data.
            inputStream = new BufferedInputStream(compressorStream);
            try {
                // Reading the signature here makes the decoder start, so corrupt compressed data
                // fails at this point rather than inside the archive reader.
                signatureLength = readAndResetCompressed(inputStream, signature);
            } catch (IOException e) {
                // If concatenated decoding fails on trailing bytes after a complete member, the
                // data is reopened once with concatenation off, so only the first member is
                // decoded. Any other IOException propagates.
                if ((e.getMessage() != null) && e.getMessage().startsWith("Garbage after a valid")) {
                    // The failed decoder is closed before a new one is opened on a fresh stream.
                    compressorStream.close();
                    compressorStream = new CompressorStreamFactory(false).createCompressorInputStream(compressorName, bytes.openBufferedStream());
                    inputStream = new BufferedInputStream(compressorStream);
                    signatureLength = readAndResetCompressed(inputStream, signature);
                } else {
                    throw e;
                }
            }
        }
        String archiverName = archiverName(signature, signatureLength);
        // A probe that returns fewer bytes than its buffer holds has reached end of input, so a
        // larger buffer would find nothing more. Example: a 20-byte file fills the 12-byte probe,
        // returns 20 on the 32-byte probe, and the search stops there without trying 512 bytes.
        if ((archiverName == null) && (signature.length == signatureLength)) {
            signature = new byte[32];
            signatureLength = readAndReset(inputStream, signature);
            archiverName = archiverName(signature, signatureLength);
            if ((archiverName == null) && (signature.length == signatureLength)) {
                signature = new byte[512];
                signatureLength = readAndReset(inputStream, signature);
                archiverName = archiverName(signature, signatureLength);
            }
        }
        if (archiverName != null) {
            // closeQuietly accepts null, so plain input needs no separate check before the
            // decompressor is released.
            if (archiverName.equalsIgnoreCase(ArchiveStreamFactory.ZIP)) {
                // These three read the source itself, not the decompressing stream.
                Closeables.closeQuietly(compressorStream);
                return ZipArchiveReader.create(identifier, bytes, encodingName());
            } else if (archiverName.equalsIgnoreCase(ArchiveStreamFactory.JAR)) {
                // JAR is detected but rejected with ArchiveException after the decompressor is
                // released.
                Closeables.closeQuietly(compressorStream);
                bytes.openChannel().close();
                throw new ArchiveException("JAR not supported");
            } else if (archiverName.equalsIgnoreCase(ArchiveStreamFactory.SEVEN_Z)) {
                Closeables.closeQuietly(compressorStream);
                return SevenZArchiveReader.create(identifier, bytes);
            } else {
                // Plain input swaps the probe stream for a full buffered stream of the source.
                // Compressed input keeps the decompressing stream, already reset to its start, and
                // the new reader takes it over.
                if (compressorName == null) {
                    inputStream = bytes.openBufferedStream();
                }
                return ArchiveInputStreamReader.create(archiverName, identifier, inputStream, encodingName());
            }
        } else {
            Closeables.closeQuietly(compressorStream);
            // The compressor name goes into the exception; it is null for plain input.
            throw new UnrecognizedArchiveException(compressorName);
        }
    }

    /**
     * Reads up to buffer.length bytes and rewinds, so the next probe or the reader starts at the
     * same position. Marking with the buffer size keeps the mark valid for the whole read, and
     * reset runs in finally so a failed read still rewinds. The count returned is below
     * buffer.length only at end of stream.
     */
    private static int readAndReset(InputStream inputStream, byte[] buffer) throws IOException {
        Preconditions.checkArgument(inputStream.markSupported(), "Mark is not supported.");
        inputStream.mark(buffer.length);
        try {
            return ByteStreams.read(inputStream, buffer, 0, buffer.length);
        } finally {
            inputStream.reset();
        }
    }

    /**
     * A decompressor that hits EOF before its data is complete means truncated input. That is
     * reported as CompressorException, so callers see a compression failure instead of a short
     * stream.
     */
    private static int readAndResetCompressed(InputStream inputStream, byte[] signature) throws IOException, CompressorException {
        try {
            return readAndReset(inputStream, signature);
        } catch (EOFException e) {
            throw new CompressorException("uncompress failed", e);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. XZ and LZMA count only when their
     * support is available at runtime; otherwise such input is treated as uncompressed.
     */
    private @Nullable String compressorName(byte[] signature, int signatureLength) {
        if (BZip2CompressorInputStream.matches(signature, signatureLength)) {
            return CompressorStreamFactory.BZIP2;
        } else if (GzipCompressorInputStream.matches(signature, signatureLength)) {
            return CompressorStreamFactory.GZIP;
        } else if (Pack200CompressorInputStream.matches(signature, signatureLength)) {
            return CompressorStreamFactory.PACK200;
        } else if (FramedSnappyCompressorInputStream.matches(signature, signatureLength)) {
            return CompressorStreamFactory.SNAPPY_FRAMED;
        } else if (ZCompressorInputStream.matches(signature, signatureLength)) {
            return CompressorStreamFactory.Z;
        } else if (DeflateCompressorInputStream.matches(signature, signatureLength)) {
            return CompressorStreamFactory.DEFLATE;
        } else if (XZUtils.matches(signature, signatureLength) && XZUtils.isXZCompressionAvailable()) {
            return CompressorStreamFactory.XZ;
        } else if (LZMAUtils.matches(signature, signatureLength) && LZMAUtils.isLZMACompressionAvailable()) {
            return CompressorStreamFactory.LZMA;
        } else {
            return null;
        }
    }

    /**
     * Which checks run depends on how many bytes were read, not on the buffer size. Under 32 bytes
     * tests the short-header formats, 32 to 511 bytes tests only dump, and 512 bytes tests tar. So
     * the 12-byte probe and any short final probe test ZIP and the others, a full 32-byte probe
     * tests dump, and a full 512-byte probe tests tar.
     */
    private @Nullable String archiverName(byte[] signature, int signatureLength) {
        if (signatureLength < 32) {
            if (ZipArchiveInputStream.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.ZIP;
            } else if (JarArchiveInputStream.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.JAR;
            } else if (RpmArchiveInputStream.matches(signature, signatureLength)) {
                return RPM;
            } else if (ArArchiveInputStream.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.AR;
            } else if (CpioArchiveInputStream.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.CPIO;
            } else if (ArjArchiveInputStream.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.ARJ;
            } else if (SevenZFile.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.SEVEN_Z;
            } else if (ZipDetector.matches(signature, signatureLength)) {
                return ArchiveStreamFactory.ZIP;
            }
        } else {
            if (signatureLength < 512) {
                if (DumpArchiveInputStream.matches(signature, signatureLength)) {
                    return ArchiveStreamFactory.DUMP;
                }
            } else {
                if (TarArchiveInputStream.matches(signature, signatureLength)) {
                    return ArchiveStreamFactory.TAR;
                }
                // A block that TarArchiveInputStream.matches rejects still counts as tar when it
                // parses as an entry with a valid checksum. Parse errors leave the result null.
                try {
                    if (signatureLength == 512) {
                        TarArchiveEntry entry = new TarArchiveEntry(signature);
                        if (entry.isCheckSumOK()) {
                            return ArchiveStreamFactory.TAR;
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return null;
    }
}
