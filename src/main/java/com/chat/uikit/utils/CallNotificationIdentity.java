/*
 * Derives stable notification identifiers from a call room name: an int id from the string's hash
 * with fixed prefix bits, and a string tag from a SHA-256 hex digest.
 */
package com.chat.uikit.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class CallNotificationIdentity {
    private static final int PREFIX = 0x20000000;

    private CallNotificationIdentity() {
    }

    public static boolean isValidRoomName(String roomName) {
        return roomName != null && !roomName.trim().isEmpty();
    }

    public static int id(String roomName) {
        String safe = roomName == null ? "" : roomName;
        // Masking keeps the low 28 hash bits, and ORing in the prefix yields a positive value from
        // 0x20000000 to 0x2FFFFFFF; distinct names can still collide.
        return PREFIX | (safe.hashCode() & 0x0FFFFFFF);
    }

    public static String tag(String roomName) {
        if (!isValidRoomName(roomName)) {
            throw new IllegalArgumentException("roomName required");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(roomName.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("rongyan-call-");
            for (byte value : digest) {
                // Each of the 32 digest bytes becomes two lowercase hex digits, so the tag ends in
                // 64 characters.
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
