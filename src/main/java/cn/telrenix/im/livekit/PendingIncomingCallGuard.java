package cn.telrenix.im.livekit;

import android.text.TextUtils;

/**
 * Rules for reopening an incoming call recovered from the server: a reply counts only for the
 * lookup that is current, and the same room is not reopened within a short window.
 */
final class PendingIncomingCallGuard {
    static final long REOPEN_WINDOW_MS = 10_000L;

    private PendingIncomingCallGuard() {
    }

    static boolean isCurrentGeneration(long captured, long current) {
        return captured == current;
    }

    static boolean shouldOpen(String roomName, long nowMs, String lastRoom, long lastAtMs) {
        if (TextUtils.isEmpty(roomName)) return false;
        return !roomName.equals(lastRoom) || nowMs - lastAtMs >= REOPEN_WINDOW_MS || nowMs < lastAtMs;
    }
}
