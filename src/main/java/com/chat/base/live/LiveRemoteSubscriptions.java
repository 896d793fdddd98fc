/*
 * Keeps remote subscriptions in step with a grant and an online list, one media generation at a
 * time. begin and stop reset all state. joined, connection, authorize and onlineSnapshot only
 * record inputs, and sync turns them into adapter calls, so sync has to run after they change.
 * Every update or sync that carries a generation other than the current one is ignored. Per-track
 * slots remember what was requested and what the engine confirmed; confirm schedules another sync
 * when the two disagree.
 */
package com.chat.base.live;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Remote tracks of one media generation: what the grant authorises (peer modes) times who is
 * online gives the wanted subscriptions. sync subscribes what is wanted and unsubscribes what is
 * not; a failed subscribe is retried through the scheduler. A revocation that fails is silenced
 * instead, and if that fails too the adapter is told to close (failedClosed).
 */
final class LiveRemoteSubscriptions {
    enum Track { AUDIO, VIDEO, SCREEN }

    interface Adapter {
        int subscribe(String peer, Track track, boolean enabled);
        int silence(String peer, Track track);
        void failedClosed();
    }

    private static final class Slot {
        boolean requested, confirmed, silenced;
    }

    private final Adapter adapter;
    private final Executor retry;
    private final Map<String, Set<Track>> authorized = new LinkedHashMap<>();
    private final Set<String> online = new HashSet<>();
    private final Map<String, Slot> slots = new LinkedHashMap<>();
    /**
     * -1 until begin. Generations passed to the update methods are compared with this value.
     */
    private long generation = -1;
    /**
     * The connection counts as ready until a connection report says otherwise.
     */
    private boolean joined, ready = true, retrying;

    LiveRemoteSubscriptions(Adapter adapter, Executor retry) {
        this.adapter = adapter;
        this.retry = retry;
    }

    void begin(long mediaGeneration) {
        reset();
        generation = mediaGeneration;
    }

    void stop() {
        reset();
        generation = -1;
    }

    private void reset() {
        authorized.clear();
        online.clear();
        slots.clear();
        joined = retrying = false;
        ready = true;
    }

    void joined(long mediaGeneration) {
        if (mediaGeneration == generation) joined = true;
    }

    void connection(long mediaGeneration, boolean ready) {
        if (mediaGeneration == generation) this.ready = ready;
    }

    /** Modes: VIDEO (camera and audio, also when missing), AUDIO, SCREEN, SCREEN_AUDIO. */
    void authorize(long mediaGeneration, Map<String, String> peerModes) {
        if (mediaGeneration != generation) return;
        // The whole map is replaced; peers left out are revoked by the next sync, not here.
        authorized.clear();
        for (Map.Entry<String, String> peer : peerModes.entrySet()) {
            Set<Track> tracks = new HashSet<>();
            // A null mode counts as VIDEO; an unknown mode yields an empty set, so that peer gets
            // no tracks. Example: "SCREEN_AUDIO" gives AUDIO and SCREEN.
            String mode = peer.getValue() == null ? "VIDEO" : peer.getValue();
            if ("VIDEO".equals(mode) || "AUDIO".equals(mode) || "SCREEN_AUDIO".equals(mode)) tracks.add(Track.AUDIO);
            if ("VIDEO".equals(mode)) tracks.add(Track.VIDEO);
            if ("SCREEN".equals(mode) || "SCREEN_AUDIO".equals(mode)) tracks.add(Track.SCREEN);
            authorized.put(peer.getKey(), tracks);
        }
    }

    void onlineSnapshot(long mediaGeneration, String[] users) {
        if (mediaGeneration != generation) return;
        online.clear();
        if (users != null) for (String user : users) online.add(user);
    }

    private boolean allowed(String peer, Track track) {
        Set<Track> tracks = authorized.get(peer);
        return tracks != null && tracks.contains(track);
    }

    private static String key(String peer, Track track) {
        return track.name() + ":" + peer;
    }

    void sync(long mediaGeneration) {
        if (mediaGeneration != generation) return;
        boolean again = false;
        Map<String, Boolean> wanted = new LinkedHashMap<>();
        for (String peer : authorized.keySet()) {
            for (Track track : Track.values()) {
                // Wanted only when joined, ready and the peer is online; keys look like
                // "VIDEO:u1".
                if (allowed(peer, track)) wanted.put(key(peer, track), joined && ready && online.contains(peer));
            }
        }
        // Slots of peers or tracks no longer authorised enter as unwanted so that they get
        // revoked.
        for (String active : slots.keySet()) wanted.putIfAbsent(active, false);
        for (Map.Entry<String, Boolean> entry : wanted.entrySet()) {
            // Split at the first colon; track names hold none, so a peer id containing colons
            // stays whole.
            String peer = entry.getKey().substring(entry.getKey().indexOf(':') + 1);
            Track track = Track.valueOf(entry.getKey().substring(0, entry.getKey().indexOf(':')));
            Slot slot = slots.get(entry.getKey());
            if (entry.getValue()) {
                // Already requested, so no duplicate subscribe call is made.
                if (slot != null && slot.requested) continue;
                // A slot is created only on success; a non-zero code marks the pass for a retry.
                if (adapter.subscribe(peer, track, true) == 0) {
                    if (slot == null) slots.put(entry.getKey(), slot = new Slot());
                    slot.requested = true;
                    slot.silenced = false;
                } else again = true;
            } else if (slot != null && (slot.requested || slot.confirmed)) {
                // A track unwanted only because the connection is not ready is not revoked here.
                if (!allowed(peer, track) || !joined || !online.contains(peer)) {
                    // After failedClosed the pass ends at once and no retry is scheduled.
                    if (!revoke(peer, track, slot)) return;
                }
                // A silenced slot still holds its flags, so a retry keeps trying the real
                // unsubscribe.
                if (!slot.requested && !slot.confirmed) slots.remove(entry.getKey());
                else again |= slot.silenced;
            } else if (slot != null) {
                slots.remove(entry.getKey());
            }
        }
        if (again) schedule(mediaGeneration);
    }

    /** false when the revocation failed closed (the adapter then ends the session). */
    private boolean revoke(String peer, Track track, Slot slot) {
        // Order: unsubscribe, then silence (tried once, since a silenced slot skips it), then fail
        // closed.
        if (adapter.subscribe(peer, track, false) == 0) {
            slot.requested = slot.confirmed = slot.silenced = false;
            return true;
        }
        if (slot.silenced || adapter.silence(peer, track) == 0) {
            slot.silenced = true;
            return true;
        }
        adapter.failedClosed();
        return false;
    }

    private void schedule(long mediaGeneration) {
        // At most one retry is queued; the flag is cleared before sync runs so that sync can queue
        // the next one.
        if (retrying) return;
        retrying = true;
        retry.execute(() -> {
            retrying = false;
            sync(mediaGeneration);
        });
    }

    /** The track is confirmed by the engine and still authorised (and not silenced). */
    boolean subscribed(String userId, Track track) {
        Slot slot = slots.get(key(userId, track));
        // Requires engine confirmation, no silencing and a still valid grant.
        return slot != null && slot.confirmed && !slot.silenced && allowed(userId, track);
    }

    /** Engine report for a track: confirmed subscribed, or released (dropped to no-subscribe/idle). */
    void confirm(long mediaGeneration, String peer, Track track, boolean confirmed, boolean released) {
        if (mediaGeneration != generation) return;
        Slot slot = slots.get(key(peer, track));
        if (slot == null) return;
        if (confirmed) {
            slot.confirmed = true;
            // A confirmation nobody asked for, or for a revoked grant, triggers a sync that
            // unsubscribes it.
            if (!slot.requested || !allowed(peer, track)) schedule(mediaGeneration);
        } else if (released) {
            slot.confirmed = slot.requested = false;
            // Released while still allowed: requested is now false, so the next sync subscribes
            // again if wanted.
            if (allowed(peer, track)) schedule(mediaGeneration);
        }
    }
}
