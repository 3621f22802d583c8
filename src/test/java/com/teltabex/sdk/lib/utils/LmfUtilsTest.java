/*
 * Checks LmfUtils' MAC comparison and its clamped conversions between a 0..1 float and an integer
 * level up to a given maximum.
 */
package com.teltabex.sdk.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that bridge matching and light levels rest on. */
public class LmfUtilsTest {

    @Test
    public void macMatchIgnoresColonsCaseAndTheFffeInsert() {
        // The FF:FE inserted in the middle is dropped, along with colons and case, before the
        // comparison.
        assertTrue(LmfUtils.checkMacAdress("00:17:88:FF:FE:1A:2B:3C", "0017881a2b3c"));
        assertFalse(LmfUtils.checkMacAdress("00:17:88:1a:2b:3c", "00:17:88:1a:2b:3d"));
    }

    @Test
    public void levelsAreClampedToTheirRange() {
        assertEquals(254, LmfUtils.floatToInt(1.5f, 254));
        assertEquals(0, LmfUtils.floatToInt(-0.1f, 254));
        // 0.5 × 254 = 127.
        assertEquals(127, LmfUtils.floatToInt(0.5f, 254));
        // 300 is above the maximum of 254, so the result is clamped to 1.
        assertEquals(1f, LmfUtils.intToFloat(300, 254), 0f);
    }
}
