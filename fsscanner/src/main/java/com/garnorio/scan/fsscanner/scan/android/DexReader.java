/*
 * Wraps a stream in a byte counter so DEX offsets can be reached by skipping forward from the
 * number of bytes already consumed. Fixed-width reads, ULEB128 and modified UTF-8 decoding all
 * share that one stream, and every read throws EOFException once it ends.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Reads little-endian values from a DEX file. Big-endian byte order is not supported.
 */
final class DexReader implements Closeable {

    /**
     * Its count serves as the absolute file offset, because every read and skip goes through this
     * stream.
     */
    private final CountingInputStream in;

    DexReader(final InputStream in) {
        this.in = new CountingInputStream(in);
    }

    public void bigEndian() {
        throw new UnsupportedOperationException("big endian DEX is not supported");
    }

    public void skip(final long n) throws IOException {
        // InputStream.skip may skip fewer bytes than asked, so this loops. A zero result stops the
        // loop so an exhausted stream cannot spin, and a zero or negative n skips nothing.
        for (long skipped = 0; skipped < n;) {
            final long count = in.skip(n - skipped);
            if (count == 0) {
                break;
            }
            skipped += count;
        }
    }

    public byte read() throws IOException {
        final int ch = in.read();
        if (ch < 0) {
            throw new EOFException();
        } else {
            return (byte) ch;
        }
    }

    public void position(final long pos) throws IOException {
        // Moves forward by the difference from the current count. A target behind the current
        // offset gives a negative n, which leaves the stream in place.
        skip(pos - in.getCount());
    }

    public byte[] ubyte(final int len) throws IOException {
        final byte[] result = new byte[len];
        for (int offset = 0; offset < len;) {
            // A single read may fill only part of the buffer, so reading repeats until len bytes
            // have arrived.
            final int count = in.read(result, offset, len - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
        return result;
    }

    /**
     * Takes seven bits per byte, least significant group first, for as long as the high bit is
     * set. Example: E5 8E 26 gives 0x65 + (0x0E << 7) + (0x26 << 14) = 624485.
     */
    public int uleb128() throws IOException {
        int count = 0;
        byte current = read();
        int result = 0;
        while ((current & 0x80) != 0) {
            result |= (current & 0x7F) << count;
            count += 7;
            current = read();
        }
        return result | (current & 0x7F) << count;
    }

    public int uint() throws IOException {
        final int ch1 = in.read();
        final int ch2 = in.read();
        final int ch3 = in.read();
        final int ch4 = in.read();
        // A byte of -1 makes the OR negative, so one test catches a stream that ends within the
        // four bytes.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Little-endian assembly: bytes 70 00 00 00 give 112. A top byte of 0x80 or more yields a
        // negative int.
        return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
    }

    /**
     * See {@link java.io.DataInputStream#readUTF()} for details.
     */
    public final String mutf8() throws IOException {
        final StringBuilder result = new StringBuilder();
        for (;;) {
            // A zero byte ends the string. One-, two- and three-byte forms are decoded, so C3 A9
            // gives (0x03 << 6) | 0x29 = 233; any other lead byte, or a continuation byte lacking
            // the 10 prefix, throws UTFDataFormatException.
            final char ch = (char) (read() & 0xFF);
            if (ch == 0) {
                return result.toString();
            } else if (ch < 0x80) {
                result.append(ch);
            } else if ((ch & 0xE0) == 0xC0) {
                final int ch2 = read() & 0xFF;
                if ((ch2 & 0xC0) != 0x80) {
                    throw new UTFDataFormatException();
                }
                result.append((char) (((ch & 0x1F) << 6) | (ch2 & 0x3F)));
            } else if ((ch & 0xF0) == 0xE0) {
                final int ch2 = read() & 0xFF;
                final int ch3 = read() & 0xFF;
                if ((ch2 & 0xC0) != 0x80 || (ch3 & 0xC0) != 0x80) {
                    throw new UTFDataFormatException();
                }
                result.append((char) (((ch & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F)));
            } else {
                throw new UTFDataFormatException();
            }
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

}
