/*
 * Reads an RPM package as an archive stream, yielding the entries of its payload archive. On the
 * first getNextEntry it parses the stream in order: the 96-byte lead, the signature header, and
 * the main header, which gives the payload format and compressor. It then wraps the rest of the
 * input in a decompressor and a CPIO (or factory-made) archive stream. After that, every entry,
 * read, skip, available and close call goes to that payload stream, and count tracks the header
 * bytes consumed.
 */
package com.garnorio.rxfiles.archivers.rpm;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class RpmArchiveInputStream extends ArchiveInputStream {

    //
    // Datatypes
    //
    private static class IndexEntry implements Comparable<IndexEntry> {
        /**
         * One header index record: the tag, type code, offset into the data store and value count,
         * all as read. data is filled later by readIndexEntryData and stays null for entries
         * skipped because of a negative offset.
         */
        private int tag;
        private int type;
        private int offset;
        private int count;
        private byte[] data;

        @Override
        public int compareTo(IndexEntry e) {
            // Orders entries by data-store offset so that readIndexEntries can read the store
            // front to back.
            return this.offset - e.offset;
        }

        private String getStringData() throws RpmException {
            checkType(RpmType.STRING);
            // The stored bytes end with the NUL terminator that readIndexEntryData keeps, so the
            // last byte is left out of the string.
            return new String(data, 0, data.length - 1, StandardCharsets.UTF_8);
        }

        private void checkType(RpmType expected) throws RpmException {
            // An out-of-range type code gives null from valueOf, which never equals expected, so
            // it is rejected like any other mismatch.
            if (RpmType.valueOf(type) != expected) {
                throw new RpmException("expected type (%d), but got: %d", expected.ordinal(), type);
            }
        }
    }

    private enum RpmSection {
        /**
         * LEAD has a fixed size of 96 bytes, and the other sections use -1 because their size
         * comes from their contents. After reading, the signature header is padded to a multiple
         * of 8 bytes; the rest use alignment 1, so no padding is skipped.
         */
        LEAD(96, 1),
        SIGNATURE_HEADER(-1, 8),
        HEADER(-1, 1),
        PAYLOAD(-1, 1);

        private final int size;
        private final int align;

        private RpmSection(int size, int align) {
            this.size = size;
            this.align = align;
        }

        private int size() {
            return size;
        }

        private boolean isHeader() {
            return this == SIGNATURE_HEADER || this == HEADER;
        }

        // Skips the padding needed to reach the next multiple of the section alignment
        private int realign(int offset, DataInputStream is) throws IOException {
            // Example: offset 164 with alignment 8 gives (8 - 4) % 8 = 4 bytes skipped, and with
            // alignment 1 the result is always 0.
            return is.skipBytes((align - offset % align) % align);
        }
    }

    private enum RpmType {
        /**
         * Constants are listed in order of their RPM type code, since valueOf, size and realign
         * look them up by ordinal. A size of -1 marks NUL-terminated string types whose length is
         * found while reading.
         */
        NULL(0, 1),
        CHAR(1, 1),
        INT8(1, 1),
        INT16(2, 2),
        INT32(4, 4),
        INT64(8, 8),
        STRING(-1, 1),
        BIN(1, 1),
        STRING_ARRAY(-1, 1),
        I18NSTRING(-1, 1),
        ASN1(1, 1),
        OPENPGP(1, 1);

        private final int size;
        private final int align;

        private RpmType(int size, int align) {
            this.size = size;
            this.align = align;
        }

        private static @Nullable RpmType valueOf(int type) {
            try {
                return values()[type];
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Unknown type codes count as one byte per value.
         */
        private static int size(int type) {
            try {
                return values()[type].size;
            } catch (ArrayIndexOutOfBoundsException e) {
                return 1;
            }
        }

        private static int realign(int type, int offset, DataInputStream is) throws IOException {
            try {
                int align = values()[type].align - 1;
                // This rounds the offset up to the alignment, which works because every alignment
                // here is a power of two. Example: offset 5 for INT32 gives mask 3, and (5 + 3) &
                // ~3 = 8, so 3 bytes are skipped. Unknown types skip nothing.
                int newOffset = (offset + align) & ~align;
                return is.skipBytes(newOffset - offset);
            } catch (ArrayIndexOutOfBoundsException e) {
                return 0;
            }
        }
    }

    /**
     * Only the two header tags this reader uses are listed, and valueOf returns null for all
     * others.
     */
    private enum RpmTag {
        PAYLOADFORMAT(1124, RpmType.STRING),
        PAYLOADCOMPRESSOR(1125, RpmType.STRING);

        private final int value;

        private RpmTag(int value, RpmType type) {
            this.value = value;
        }

        public static @Nullable RpmTag valueOf(int tag) {
            for (RpmTag rpmTag: values()) {
                if (rpmTag.value == tag) {
                    return rpmTag;
                }
            }
            return null;
        }
    }

    //
    // Constants
    //
    private static final int DEFAULT_BLOCKSIZE = 512;

    private static final int RPM_LEAD_MAGIC_NUMBER = 0xedabeedb;

    private static final int RPMHEADER_INDEX_LENGTH = 16;
    private static final int RPMHEADER_INDEXENTRY_LENGTH = 16;

    private static final int RPMHEADER_MAGIC_NUMBER = 0x8eade801;

    public static boolean matches(byte[] signature, int length) {
        // The length check comes first because Ints.fromByteArray needs at least four bytes and
        // reads them big-endian.
        return length >= 4 && Ints.fromByteArray(signature) == RPM_LEAD_MAGIC_NUMBER;
    }

    private final int blockSize;

    private final InputStream inputStream;

    @Nullable
    private final String encoding;

    /**
     * These defaults apply when the header has no payload format or compressor tag.
     */
    private String payloadFormat = "cpio";

    @Nullable
    private String payloadCompressor = "gz";

    /**
     * Stays null until the first getNextEntry has parsed all header sections; read and skip refuse
     * to run before then.
     */
    @Nullable
    private ArchiveInputStream payloadStream;

    public RpmArchiveInputStream(InputStream inputStream) {
        this(inputStream, null);
    }

    public RpmArchiveInputStream(InputStream inputStream, @Nullable String encoding) {
        this(inputStream, DEFAULT_BLOCKSIZE, encoding);
    }

    /**
     * Creates an instance from the given input stream. Both block size and
     * encoding are used for the CPIO payload.
     *
     * @param inputStream
     *            where to read the entry data
     * @param blockSize
     *            block size to use
     * @param encoding
     *            the encoding to use for CPIO payload filenames.
     */
    public RpmArchiveInputStream(InputStream inputStream, int blockSize, @Nullable String encoding) {
        this.inputStream = Preconditions.checkNotNull(inputStream);
        this.blockSize = blockSize;
        this.encoding = encoding;
    }

    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        // Parsing happens only once, in this exact order, because each section begins where the
        // previous one ends in the same stream.
        if (payloadStream == null) {
            parseLeadSection(inputStream);
            parseSignatureSection(inputStream);
            parseHeaderSection(inputStream);
            parsePayloadSection(inputStream);
        }
        return payloadStream.getNextEntry();
    }

    @Override
    public boolean canReadEntryData(ArchiveEntry archiveEntry) {
        if (payloadStream != null) {
            return payloadStream.canReadEntryData(archiveEntry);
        }
        return false;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Preconditions.checkState(payloadStream != null, "No current entry");
        return payloadStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        Preconditions.checkState(payloadStream != null, "No current entry");
        return payloadStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        if (payloadStream != null) {
            return payloadStream.available();
        } else {
            return inputStream.available();
        }
    }

    @Override
    public void close() throws IOException {
        // The payload stream wraps inputStream through buffered and decompressing streams, so
        // closing it also closes the source. inputStream is closed directly only if parsing never
        // got that far.
        if (payloadStream != null) {
            payloadStream.close();
        } else {
            inputStream.close();
        }
    }

    private void parseLeadSection(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int signature = dataInputStream.readInt();
        count(4);
        if (signature != RPM_LEAD_MAGIC_NUMBER) {
            throw new RpmException("not an RPM file? (%#010x)", signature);
        }
        // Only lead versions 3.0, 3.1 and 4.0 are accepted, and any other version fails the whole
        // stream.
        short majorMinor = dataInputStream.readShort();
        count(2);
        switch (majorMinor) {
            case 0x0300:    // 3.0
            case 0x0301:    // 3.1
            case 0x0400:    // 4.0
                break;
            default:
                throw new RpmException("unknown version %#06x", majorMinor);
        }
        // The rest of the lead (type, arch, name, os, signature type) is not used
        count(dataInputStream.skipBytes(RpmSection.LEAD.size() - 6));
    }
    
    private List<IndexEntry> readHeader(InputStream inputStream, RpmSection section) throws IOException {
        // Reads one header structure: the magic number, four skipped bytes, the index count and
        // store size, then indexCount 16-byte index records, then the data store. It returns the
        // records sorted by offset with their data filled in.
        Preconditions.checkArgument(section.isHeader(), "section must be a header: %s", section);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int magic = dataInputStream.readInt();
        count(4);
        if (magic != RPMHEADER_MAGIC_NUMBER) {
            throw new RpmException("invalid header lead %#010x", magic);
        }
        dataInputStream.skipBytes(4);
        count(4);
        int indexCount = dataInputStream.readInt();
        count(4);
        if (indexCount < 0) {
            throw new RpmException("invalid header index count %d", indexCount);
        }
        int storeSize = dataInputStream.readInt();
        count(4);
        if (storeSize < 0) {
            throw new RpmException("invalid header store size %d", storeSize);
        }
        List<IndexEntry> result = new ArrayList<>();
        for (int i = 0; i < indexCount; i++) {
            IndexEntry entry = new IndexEntry();
            entry.tag = dataInputStream.readInt();
            entry.type = dataInputStream.readInt();
            entry.offset = dataInputStream.readInt();
            entry.count = dataInputStream.readInt();
            // The long cast keeps size times count from overflowing int. Variable-length types
            // have size -1, so for them the product never exceeds storeSize and only a negative
            // count is rejected.
            if (entry.count < 0 || (long) RpmType.size(entry.type) * entry.count > storeSize) {
                throw new RpmException("invalid header entry count %d", entry.count);
            }
            result.add(entry);
        }
        // Sort entries by increasing offset
        Collections.sort(result);
        // The data store has to be read after sorting, since readIndexEntries expects entries in
        // ascending offset order.
        count(readIndexEntries(dataInputStream, result));
        // Padding is computed from the full header length. Example: 3 entries and a 100-byte store
        // give 16 + 48 + 100 = 164, so the signature header skips 4 bytes to reach 168.
        count(section.realign(RPMHEADER_INDEX_LENGTH + indexCount * RPMHEADER_INDEXENTRY_LENGTH + storeSize,
                dataInputStream));
        return result;
    }

    private static int readIndexEntries(DataInputStream dataInputStream, List<IndexEntry> indexEntries)
            throws IOException {
        // offset counts bytes read from the data store so far, including alignment padding, and is
        // the value returned.
        int offset = 0;
        for (IndexEntry indexEntry: indexEntries) {
            if (indexEntry.offset < 0) {
                // Sanity check: skip entries with a negative offset
                continue;
            }
            offset += RpmType.realign(indexEntry.type, offset, dataInputStream);
            // Each declared offset must equal the position reached after aligning, so gaps or
            // overlaps between entries make the header fail.
            if (indexEntry.offset != offset) {
                throw new RpmException("expected data store offset %d (was %d)", indexEntry.offset, offset);
            }
            offset += readIndexEntryData(dataInputStream, indexEntry);
        }
        return offset;
    }

    private static int readIndexEntryData(DataInputStream dataInputStream, IndexEntry indexEntry)
            throws IOException {
        int size = RpmType.size(indexEntry.type);
        if (size < 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < indexEntry.count; i++) {
                byte b;
                // For string types, count NUL-terminated strings are read one byte at a time, and
                // each terminator is kept in the data.
                for (b = dataInputStream.readByte(); b != 0; b = dataInputStream.readByte()) {
                    buffer.write(b);
                }
                buffer.write(b);
            }
            indexEntry.data = buffer.toByteArray();
        } else {
            // Fixed-size values are read as size times count raw bytes. readFully throws
            // EOFException if the stream ends early.
            indexEntry.data = new byte[size * indexEntry.count];
            dataInputStream.readFully(indexEntry.data);
        }
        return indexEntry.data.length;
    }

    private void parseSignatureSection(InputStream inputStream) throws IOException {
        readHeader(inputStream, RpmSection.SIGNATURE_HEADER);
    }

    private void parseHeaderSection(InputStream inputStream) throws IOException {
        // Only the payload format and compressor tags are used. Repeated tags overwrite earlier
        // values in offset order.
        for (IndexEntry indexEntry: readHeader(inputStream, RpmSection.HEADER)) {
            RpmTag tag = RpmTag.valueOf(indexEntry.tag);
            if (tag != null) {
                switch (tag) {
                case PAYLOADFORMAT:
                    payloadFormat = readPayloadFormat(indexEntry);
                    break;
                case PAYLOADCOMPRESSOR:
                    payloadCompressor = readPayloadCompressor(indexEntry);
                    break;
                default:
                    // Ignore all other entries
                    break;
                }
            }
        }
    }

    private static String readPayloadFormat(IndexEntry indexEntry) throws RpmException {
        String data = indexEntry.getStringData().toLowerCase(Locale.ROOT);
        switch (data) {
        case "cpio":
            return ArchiveStreamFactory.CPIO;
        default:
            throw new RpmException("unknown payload format: %s", data);
        }
    }

    private static @Nullable String readPayloadCompressor(IndexEntry indexEntry) throws RpmException {
        String data = indexEntry.getStringData().toLowerCase(Locale.ROOT);
        switch (data) {
        case "cpio":
            // A compressor value of "cpio" maps to null, which parsePayloadSection treats as an
            // uncompressed payload.
            return null;
        case "gzip":
            return CompressorStreamFactory.GZIP;
        case "bzip2":
            return CompressorStreamFactory.BZIP2;
        case "xz":
            return CompressorStreamFactory.XZ;
        case "lzma":
            return CompressorStreamFactory.LZMA;
        default:
            throw new RpmException("unknown payload compressor: %s", data);
        }
    }

    private void parsePayloadSection(InputStream inputStream) throws IOException {
        InputStream payloadStream = new BufferedInputStream(inputStream);
        // With a compressor set, the payload is decompressed through CompressorStreamFactory by
        // that name. Factory failures are rethrown as IOException, like archive-format failures
        // below.
        if (payloadCompressor != null) {
            try {
                CompressorStreamFactory factory = new CompressorStreamFactory();
                payloadStream = factory.createCompressorInputStream(payloadCompressor, payloadStream);
                payloadStream = new BufferedInputStream(payloadStream);
            } catch (CompressorException e) {
                throw new IOException("invalid compression", e);
            }
        }
        try {
            // The CPIO path builds the stream directly so the configured block size and encoding
            // are used. Any other format goes through ArchiveStreamFactory with only the encoding.
            if (payloadFormat.equalsIgnoreCase(ArchiveStreamFactory.CPIO)) {
                this.payloadStream = new CpioArchiveInputStream(payloadStream, blockSize, encoding);
            } else {
                ArchiveStreamFactory factory = new ArchiveStreamFactory(encoding);
                this.payloadStream = factory.createArchiveInputStream(payloadFormat, payloadStream);
            }
        } catch (ArchiveException e) {
            throw new IOException("invalid format", e);
        }
    }
}
