/*
 * Tests parsing, printing and comparing of Version. Text yields major, minor, micro and nano
 * numbers plus a lowercased qualifier, while toString keeps the original case. Text that does not
 * parse becomes the qualifier whole, with the numbers at 0. Comparison goes part by part.
 */
package com.garnorio.core.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void parsesNumbersAndQualifier() {
        Version version = Version.parse("1.2.3-Beta");
        assertEquals(1, version.getMajor());
        assertEquals(2, version.getMinor());
        assertEquals(3, version.getMicro());
        assertEquals("beta", version.getQualifier());
        assertEquals("1.2.3-Beta", version.toString());

        // "release 5-final" still yields major 5 with a single number.
        Version single = Version.parse("release 5-final");
        assertEquals(5, single.getMajor());
        assertEquals("final", single.getQualifier());
    }

    @Test
    void oneCharacterQualifierIsPrintedAndAParserIsReusable() {
        assertEquals("1.2.3.4-a", new Version(1, 2, 3, 4, "a").toString());
        assertEquals("1.2.3-b", new Version(1, 2, 3, "b").toString());

        // The second result must read 0 for its missing parts rather than carry over 3 and 4 from
        // the first parse.
        VersionParser parser = new VersionParser();
        parser.parseVersion("1.2.3.4");
        Version second = parser.parseVersion("5.6");
        assertEquals(6, second.getMinor());
        assertEquals(0, second.getMicro());
        assertEquals(0, second.getNano());
    }

    @Test
    void unparsableInputBecomesTheQualifier() {
        // Five parts or a trailing dot fail to parse, so major stays 0 and the qualifier holds the
        // whole input.
        Version tooManyDots = Version.parse("1.2.3.4.5");
        assertEquals(0, tooManyDots.getMajor());
        assertEquals("1.2.3.4.5", tooManyDots.getQualifier());

        Version trailingDot = Version.parse("1.");
        assertEquals(0, trailingDot.getMajor());
        assertEquals("1.", trailingDot.getQualifier());
    }

    @Test
    void comparesPartByPart() {
        // 10 beats 9 as a number, although "10" sorts before "9" as text.
        assertTrue(Version.parse("1.10.0").compareTo(Version.parse("1.9.9")) > 0);
        assertTrue(Version.parse("2.0.0.1").compareTo(Version.parse("2.0.0")) > 0);
        assertTrue(Version.parse("1.0.0-alpha").compareTo(Version.parse("1.0.0-beta")) < 0);
        // A missing micro part counts as 0, so 3.1 equals 3.1.0.
        assertEquals(0, Version.parse("3.1").compareTo(new Version(3, 1, 0)));
    }
}
