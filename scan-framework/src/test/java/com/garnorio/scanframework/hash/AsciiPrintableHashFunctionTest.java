/*
 * Checks that MoreHashing's ASCII-printable SHA-1 drops spaces, tabs, line ends, DEL and the byte
 * 0xE9, giving plain SHA-1 of what is left, whether the bytes come all at once or in pieces.
 */
package com.garnorio.scanframework.hash;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import org.junit.jupiter.api.Test;

class AsciiPrintableHashFunctionTest {

    @Test
    void cleanSha1SkipsWhitespaceControlAndNonAsciiBytesWhereverTheyFall() {
        final HashFunction clean = MoreHashing.sha1AsciiPrintable();
        final byte[] text = " int\ta = 1;\r\n\u00e9\u007f}\n".getBytes(ISO_8859_1);

        assertEquals(Hashing.sha1().hashString("inta=1;}", ISO_8859_1), clean.hashBytes(text));
        // Same digest when the bytes arrive in pieces and one at a time.
        final Hasher hasher = clean.newHasher();
        // The pieces are " int" plus the tab (indices 0 to 4), then 'a' alone at index 5, then
        // everything from index 6 on.
        hasher.putBytes(text, 0, 5).putByte(text[5]).putBytes(text, 6, text.length - 6);
        assertEquals(clean.hashBytes(text), hasher.hash());
    }
}
