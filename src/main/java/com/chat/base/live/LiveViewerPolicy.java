/*
 * Tracks one live-stream viewer at a time through the states IDLE, AUTHORIZING, PREPARING,
 * PLAYING, RECONNECTING and STOPPED. begin hands out a generation number that later calls
 * (authorize, frame, rendered, playerFailed, refreshFailed) must pass back, so callbacks from an
 * earlier or stopped session are ignored through current. Each authorization moves a deadline
 * forward, and the delay and budget helpers size the next refresh from it. Player failures allow
 * limited reconnects, and the count resets after sustained healthy playback. Static helpers check
 * ids, build the playback endpoint and vet grants.
 */
package com.chat.base.live;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public final class LiveViewerPolicy {
    /**
     * Only lowercase hex matches, so an uppercase UUID is rejected.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Every viewer id ever begun is kept, and nothing removes it, so an id can start only once.
     * After 512 ids, begin always throws.
     */
    private final Set<String> used = new HashSet<>();
    private String viewer;
    private String cachedUrl;
    private String state = "IDLE";
    private long started;
    private long deadline;
    /**
     * Bumped by begin and by stop, so a value handed out earlier stops matching in current.
     */
    private long generation;
    private boolean inFlight;
    private boolean needsPlayer;
    private int retries;
    /**
     * The value -1 marks "not yet seen" for this field and the three below it.
     */
    private long stableSince = -1;
    private long lastFrame = -1;
    private long lastPts = -1;
    private long authorizedAt = -1;

    public static boolean validId(String value) { return value != null && value.matches(UUID); }
    public static String endpoint(String pageUrl, String mint, String sessionId, String viewerToken) {
        // The viewer token must be exactly 43 characters from the base64url alphabet, which is the
        // unpadded encoding of 32 bytes.
        if (!validId(sessionId) || viewerToken == null || !viewerToken.matches("[A-Za-z0-9_-]{43}")) return null;
        try {
            URI uri = new URI(mint);
            if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null || uri.getRawFragment() != null || !uri.getRawPath().isEmpty()) return null;
            String origin = LiveSessionPolicy.origin(mint, false);
            if (origin == null || !LiveSessionPolicy.sameOrigin(pageUrl, origin, false)) return null;
            return origin + "/api/sessions/" + sessionId + "/playback";
        } catch (Exception ignored) { return null; }
    }
    public long begin(String viewerId, String sessionId, long nowMillis) {
        // The duplicate and capacity checks run before the busy check, so a reused id reports
        // INVALID_VIEWER even while another viewer is active.
        if (!validId(viewerId) || !validId(sessionId) || used.contains(viewerId) || used.size() >= 512) throw new IllegalArgumentException("INVALID_VIEWER");
        if (viewer != null) throw new IllegalStateException("LIVE_BUSY");
        used.add(viewerId);
        // The first deadline gives authorization 10 s from begin.
        viewer = viewerId; started = nowMillis; deadline = nowMillis + 10_000L; state = "AUTHORIZING"; cachedUrl = null; inFlight = false; needsPlayer = true; retries = 0; clearRender(); authorizedAt = -1;
        return ++generation;
    }
    public boolean current(long value) { return viewer != null && generation == value; }
    public boolean matches(String id) { return viewer != null && viewer.equals(id); }
    /**
     * Allows one outstanding refresh, and only authorize or refreshFailed clears the flag again.
     */
    public boolean beginRefresh() { if (viewer == null || inFlight) return false; inFlight = true; return true; }
    public boolean authorize(long value, String url, long expiresAtMillis, long serverNowMillis, long receivedAtMillis) {
        if (!current(value) || expired(receivedAtMillis) || expiresAtMillis <= serverNowMillis || !inFlight) return false;
        // Lifetime comes from the server's own clock difference and is capped at 10 s: expiresAt −
        // serverNow = 5000 with receivedAt 100000 gives a deadline of 105000. created is true only
        // on the first authorization after begin or after playerFailed.
        inFlight = false; cachedUrl = url; deadline = receivedAtMillis + Math.min(10_000L, expiresAtMillis - serverNowMillis); authorizedAt = receivedAtMillis; resetHealthyFailures(receivedAtMillis); boolean created = needsPlayer; needsPlayer = false;
        if (created) state = "PREPARING";
        return created;
    }
    public void refreshFailed(long value) { if (current(value)) inFlight = false; }
    public boolean expired(long now) { return viewer != null && now >= deadline; }
    public long remaining(long now) { return Math.max(0, deadline - now); }
    /**
     * Fires 250 ms before the deadline, capped at 3 s (or 250 ms while reconnecting): 2000 ms
     * remaining gives 1750, while 100 ms remaining gives 0.
     */
    public long refreshDelay(long now, boolean reconnecting) { return Math.max(0, Math.min(reconnecting ? 250 : 3_000, remaining(now) - 250)); }
    /**
     * Keeps 200 ms in reserve: 3000 ms remaining gives 2800, and the result never exceeds 4000.
     */
    public int requestBudget(long now) { return (int) Math.max(0, Math.min(4_000, remaining(now) - 200)); }
    private void clearRender() { lastFrame = -1; lastPts = -1; stableSince = -1; }
    public void frame(long value, long pts, long presentedAt) {
        // Frames count only while PLAYING, so frames during preparation or reconnect are dropped.
        if (!current(value) || expired(presentedAt) || !"PLAYING".equals(state)) return;
        // A gap, a clock step back or a non-advancing timestamp restarts the stable-playback window.
        if (pts < 0 || lastFrame < 0 || presentedAt < lastFrame || presentedAt - lastFrame >= 1_000 || pts <= lastPts) stableSince = presentedAt;
        lastFrame = presentedAt; lastPts = pts; resetHealthyFailures(presentedAt);
    }
    /**
     * Resets retries only after 10 s of unbroken playback, with a frame under 1 s old and an
     * authorization received after the stable window began. For example, stableSince 0,
     * authorizedAt 5000 and a frame at 10000 clear the count.
     */
    private void resetHealthyFailures(long now) { if (stableSince >= 0 && lastFrame >= 0 && now - lastFrame < 1_000 && now - stableSince >= 10_000 && authorizedAt > stableSince) retries = 0; }
    /**
     * Allows at most two reconnects between resets, and refuses while a player is already awaited.
     */
    public boolean playerFailed(long value) { if (!current(value) || needsPlayer || retries >= 2) return false; retries++; cachedUrl = null; needsPlayer = true; state = "RECONNECTING"; clearRender(); return true; }
    public boolean rendered(long value) { if (!current(value) || !"PREPARING".equals(state)) return false; state = "PLAYING"; return true; }
    public boolean stop(String id) { if (!matches(id)) return false; stop(); return true; }
    /**
     * The generation bump makes every earlier value stale, but used keeps the id, so it cannot be
     * begun again.
     */
    public void stop() { viewer = null; cachedUrl = null; inFlight = false; needsPlayer = false; generation++; state = "STOPPED"; clearRender(); authorizedAt = -1; }
    public String state() { return state; }
    public String url() { return cachedUrl; }
    /**
     * started is not reset by stop, so this keeps counting from the last begin.
     */
    public long elapsed(long now) { return Math.max(0, now - started); }
    /**
     * A playback grant counts only for the session asked for, when the viewer is entitled, its
     * lifetime runs forward from its issue time, and the watch URL lies on the mint's https origin.
     */
    public static boolean validGrant(String base, String id, String grant, String watch, long issuedAt, long expiresAt, boolean entitled) {
        // Both ids must match exactly, and expiresAt must be strictly after a positive issuedAt.
        return entitled && validId(id) && id.equals(grant) && issuedAt > 0 && expiresAt > issuedAt
                && base != null && LiveSessionPolicy.sameOrigin(watch, base, false);
    }
}
