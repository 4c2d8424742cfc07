/*
 * Checks that a slice of an eight-byte channel starting at offset 2 with length 3 yields bytes 2,
 * 3 and 4 and then end of data.
 */
package com.garnorio.rxfiles.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.jupiter.api.Test;

class MoreChannelsTest {

    @Test
    void aSliceEndsAfterItsBytes() throws IOException {
        final SeekableByteChannel slice = MoreChannels.slice(
                new SeekableInMemoryByteChannel(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }), 2, 3);
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        assertEquals(3, slice.read(buffer));
        // A read past the slice's three bytes reports end of data instead of returning bytes 5 to
        // 7.
        assertEquals(-1, slice.read(ByteBuffer.allocate(8)));
        assertEquals(2, buffer.get(0));
    }
}
