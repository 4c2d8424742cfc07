/*
 * Reads just enough of a DEX 035 file to list the descriptor strings of its type table. parse
 * drives a forward-only DexReader: the header gives the sizes and offsets of the string-id and
 * type-id tables, both tables are read in order, and then each type's descriptor index is followed
 * to its string data. A header with a different magic, too few bytes, or zero or negative table
 * fields yields null rather than an exception.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.google.common.io.ByteSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class DexFile {

    /**
     * DEX version 035, which is the only version supported now.
     */
    private static final byte[] DEX_FILE_MAGIC = { 100, 101, 120, 10, 48, 51, 53, 0 }; // dex\n035\0

    /**
     * Returns null for non-DEX input and throws IOException for an out-of-range index, truncation
     * or bad string encoding. The try-with-resources closes the opened stream on every path.
     */
    public static @Nullable DexFile parse(final ByteSource bytes)
            throws IOException {
        try (DexReader data = new DexReader(bytes.openBufferedStream())) {
            final HeaderItem headerItem = new HeaderItem();
            headerItem.read(data);

            // HeaderItem leaves every field at zero when the magic does not match, so this check
            // also rejects non-DEX files. Sizes and offsets of 2^31 or more come out negative from
            // uint and are rejected here too.
            if (headerItem.stringIdsOff <= 0 || headerItem.stringIdsSize <= 0
                    || headerItem.typeIdsOff <= 0 || headerItem.typeIdsSize <= 0) {
                return null;
            }

            // The string-id table is a run of 4-byte offsets, one per string. Only the offsets are
            // kept here; string bodies are read later, once per type.
            data.position(headerItem.stringIdsOff);
            final List<StringIdItem> stringIds = new ArrayList<StringIdItem>();
            for (int i = 0; i < headerItem.stringIdsSize; i++) {
                final StringIdItem stringIdItem = new StringIdItem();
                stringIdItem.read(data);
                stringIds.add(stringIdItem);
            }

            data.position(headerItem.typeIdsOff);
            final List<TypeIdItem> typeIds = new ArrayList<TypeIdItem>();
            for (int i = 0; i < headerItem.typeIdsSize; i++) {
                final TypeIdItem typeIdItem = new TypeIdItem();
                typeIdItem.read(data);
                typeIds.add(typeIdItem);
            }

            final List<String> types = new ArrayList<>(typeIds.size());
            for (final TypeIdItem typeIdItem : typeIds) {
                // Indices come from the file, so each is checked against the string table before
                // use. A negative value means the unsigned index was at least 2^31.
                if (typeIdItem.descriptorIdx < 0 || typeIdItem.descriptorIdx >= stringIds.size()) {
                    throw new IOException("Invalid type descriptor index: " + typeIdItem.descriptorIdx);
                }
                final StringIdItem stringIdItem = stringIds.get(typeIdItem.descriptorIdx);
                // Positions only move forward, so each descriptor's string data is expected at or
                // after the bytes already consumed.
                data.position(stringIdItem.stringDataOff);
                final StringDataItem stringDataItem = new StringDataItem();
                stringDataItem.read(data);
                types.add(stringDataItem.data);
            }

            // Types keep table order, so list index i matches type id i.
            return new DexFile(types);
        }
    }

    private List<String> types;

    private DexFile(final List<String> types) {
        this.types = Collections.unmodifiableList(types);
    }

    public List<String> getTypes() {
        return types;
    }

    private abstract static class DexItem {

        public abstract void read(DexReader data) throws IOException;

    }

    private static class HeaderItem extends DexItem {

        private int stringIdsSize;

        private int stringIdsOff;

        private int typeIdsSize;

        private int typeIdsOff;

        @Override
        public void read(final DexReader data) throws IOException {
            try {
                // The magic is checked first. A mismatch, or a file shorter than 8 bytes, returns
                // with every field still zero, which parse turns into null.
                final byte[] magic = data.ubyte(8);
                if (!Arrays.equals(magic, DEX_FILE_MAGIC)) {
                    return; // Not DEX version 035
                }
            } catch (final EOFException e) {
                return;
            }
            // Skips the 32 bytes after the magic, reaching the endian tag at offset 40.
            data.skip(32);
            final int endianTag = data.uint();
            // When the tag equals this value, bigEndian throws UnsupportedOperationException, so
            // such a file fails instead of being misread as little-endian.
            if (endianTag == 0x78563412) {
                data.bigEndian();
            }
            // Skipping 12 bytes lands on the string-id size at offset 56. The four table fields
            // end at 72, and the final 40-byte skip leaves the reader at offset 112, the end of
            // the header.
            data.skip(12);
            stringIdsSize = data.uint();
            stringIdsOff = data.uint();
            typeIdsSize = data.uint();
            typeIdsOff = data.uint();
            data.skip(40);
        }
    }

    private static class StringIdItem extends DexItem {

        private int stringDataOff;

        @Override
        public void read(final DexReader data) throws IOException {
            stringDataOff = data.uint();
        }
    }

    private static class StringDataItem extends DexItem {

        private String data;

        @Override
        public void read(final DexReader data) throws IOException {
            // The leading uleb128 length is read only to get past it; the string itself ends at
            // its zero byte.
            data.uleb128();
            this.data = data.mutf8();
        }
    }

    private static class TypeIdItem extends DexItem {

        /**
         * Index into the string-id table, checked against that table's size by parse.
         */
        private int descriptorIdx;

        @Override
        public void read(final DexReader data) throws IOException {
            descriptorIdx = data.uint();
        }
    }

}
