/*
 * Checks that ChecksumUtil.generateChecksum gives a map's values view the same checksum as an
 * ArrayList holding those values.
 */
package com.garnorio.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChecksumUtilTest {

    @Test
    void aMapsValuesHaveTheChecksumOfTheSameList() {
        Map<String, String> map = new HashMap<>();
        map.put("k", "v");
        // With one entry, the copied list's order must match the view's order.
        Collection<String> list = new ArrayList<>(map.values());
        assertEquals(ChecksumUtil.generateChecksum(list), ChecksumUtil.generateChecksum(map.values()));
    }
}
