package com.chat.base.live;

import java.net.URI;
import java.util.Locale;

/**
 * One publisher session at a time: each begin starts a new generation and stop ends it, so work
 * started under an older generation can tell it is stale. Also the origin and grant rules.
 */
final class LiveSessionPolicy {
    private long generation;
    private boolean active;

    long begin(String sessionId) {
        active = true;
        return ++generation;
    }

    boolean current(long value) {
        return active && value == generation;
    }

    void stop() {
        active = false;
        generation++;
    }

    /**
     * The normalised scheme://host[:port] of a URL, or null. Production takes https only; debug
     * also takes plain http to a loopback host (127.0.0.1, localhost, [::1]).
     */
    static String origin(String url, boolean debug) {
        if (url == null || url.isEmpty()) return null;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (host.isEmpty() || uri.getRawUserInfo() != null) return null;
            boolean loopback = "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
            if (!"https".equals(scheme) && !(debug && "http".equals(scheme) && loopback)) return null;
            int port = uri.getPort();
            boolean standard = port == -1 || port == ("https".equals(scheme) ? 443 : 80);
            return scheme + "://" + host + (standard ? "" : ":" + port);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean sameOrigin(String pageUrl, String origin, boolean debug) {
        String page = origin(pageUrl, debug);
        return page != null && page.equals(origin(origin, debug));
    }

    /** The grant is for the session asked for, names a channel and user, and has not expired. */
    static boolean validGrant(String expectedSession, String sessionId, String channelId, String userId,
                              long expiresAt, long nowMillis) {
        return expectedSession != null && expectedSession.equals(sessionId)
                && channelId != null && channelId.matches("[A-Za-z0-9_-]{1,64}")
                && userId != null && userId.matches("[A-Za-z0-9_-]{1,64}")
                && expiresAt > nowMillis;
    }
}
