/*
 * Pins IdentityUtil.resolveId, which picks an id from a UUID text and a second id. Short ids are
 * left-padded with zeros to 16 characters, some ids fall back to the UUID, and an all-zero or
 * malformed UUID gives a new random one.
 */
package com.c.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.UUID;

import org.junit.Test;

public class IdentityUtilTest {
    private static final String UUID_TEXT = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    public void shortIdIsPadded() {
        assertEquals("0000000000000abc", IdentityUtil.resolveId(UUID_TEXT, "abc"));
    }

    @Test
    public void unusableIdFallsBackToUuid() {
        assertEquals(UUID_TEXT, IdentityUtil.resolveId(UUID_TEXT, "9774d56d682e549c"));
        // A 17-character id also falls back to the UUID, so 16 characters is the longest id kept.
        assertEquals(UUID_TEXT, IdentityUtil.resolveId(UUID_TEXT, "0123456789abcdef0"));
    }

    @Test
    public void blankOrMissingUuidGivesFreshRandomOne() {
        String blank = "00000000-0000-0000-0000-000000000000";
        String first = IdentityUtil.resolveId(blank, null);
        assertNotEquals(blank, first);
        // The round trip through UUID.fromString shows the result is a well-formed UUID in
        // canonical lowercase form.
        assertEquals(first, UUID.fromString(first).toString());
        // Two calls give different ids, so the replacement is random each time rather than fixed.
        assertNotEquals(first, IdentityUtil.resolveId("short", ""));
    }
}
