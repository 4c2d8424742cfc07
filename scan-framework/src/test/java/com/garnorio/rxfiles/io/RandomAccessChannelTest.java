/*
 * Checks that single-byte reads return unsigned values: 0xFF comes back as 255, so it cannot be
 * mistaken for the -1 that marks the end of the data.
 */
package com.garnorio.rxfiles.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.jupiter.api.Test;

class RandomAccessChannelTest {

    @Test
    void readGivesEachByteThenMinusOneAtTheEnd() throws IOException {
        try (RandomAccessChannel channel = new RandomAccessChannel(
                new SeekableInMemoryByteChannel(new byte[] { 7, (byte) 0xFF }), "r")) {
            assertEquals(7, channel.read());
            assertEquals(255, channel.read());
            assertEquals(-1, channel.read());
        }
    }
}
