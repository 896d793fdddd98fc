/*
 * Checks CallNotificationIdentity. id maps each tested room name, null and empty included, into
 * 0x20000000 to 0x2FFFFFFF, and null gets the same id as empty. tag is "rongyan-call-" plus the
 * SHA-256 hex of the room name, and it throws IllegalArgumentException for a null or blank room.
 */
package com.chat.uikit.utils;

import static com.chat.uikit.utils.CallNotificationIdentity.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CallNotificationIdentityTest {
    @Test
    public void idsStayPositiveInTheCallRange() {
        // "polygenelubricants" hashes to Integer.MIN_VALUE.
        for (String room : new String[]{null, "room-1", "房间", "polygenelubricants", "\uffff\uffff\uffff"}) {
            assertTrue(room, id(room) >= 0x20000000 && id(room) <= 0x2FFFFFFF);
        }
        assertEquals(id(""), id(null));
    }

    @Test
    public void tagIsTheSha256HexOfTheRoomAndNeedsARoom() {
        assertEquals("rongyan-call-ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", tag("abc"));
        assertThrows(IllegalArgumentException.class, () -> tag(null));
        assertThrows(IllegalArgumentException.class, () -> tag(" \t"));
    }
}
