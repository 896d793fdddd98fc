/*
 * Remembers, for 120 s, which rooms were marked terminal, keeping at most 64 of them. Every public
 * method is synchronized. Each call prunes expired entries first, so contains never reports a
 * stale room.
 */
package cn.telrenix.im.livekit;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class IncomingCallTerminals {
    private static final long TTL_MS = 120_000;
    private static final int LIMIT = 64;
    private final LinkedHashMap<String, Long> rooms = new LinkedHashMap<>();
    synchronized void mark(String room) { mark(room, SystemClock.elapsedRealtime()); }
    synchronized boolean contains(String room) { return contains(room, SystemClock.elapsedRealtime()); }
    synchronized void mark(String room, long now) {
        if (room == null || room.trim().isEmpty()) return;
        // Removing and then re-adding moves the room to the end, so eviction past 64 drops the
        // oldest mark first.
        prune(now); rooms.remove(room); rooms.put(room, now);
        while (rooms.size() > LIMIT) rooms.remove(rooms.keySet().iterator().next());
    }
    synchronized boolean contains(String room, long now) {
        prune(now); return room != null && rooms.containsKey(room);
    }
    private void prune(long now) {
        Iterator<Map.Entry<String, Long>> it = rooms.entrySet().iterator();
        // For example, a room marked at 1 000 is dropped at 121 000. A negative age also drops the
        // entry.
        while (it.hasNext()) { long age = now - it.next().getValue(); if (age < 0 || age >= TTL_MS) it.remove(); }
    }
}
