package com.chat.base.config;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts failed route probes by kind (API or IM, pinned/literal IP or domain) and cause, and logs
 * each with its running count. Never throws: a probe's outcome must not depend on it.
 */
final class ProbeFailureDiagnostics {
    private static final String TAG = "ProbeFailure";
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    void failure(boolean im, boolean direct, Exception error) {
        record(im, direct, error == null ? "unknown" : error.getClass().getSimpleName());
    }

    /** The route answered, but not as the app's server (wrong app, status or nonce). */
    void identityMismatch(boolean im, boolean direct) {
        record(im, direct, "identity_mismatch");
    }

    private void record(boolean im, boolean direct, String cause) {
        try {
            String key = (im ? "im" : "api") + "/" + (direct ? "direct" : "domain") + "/" + cause;
            int count = counts.computeIfAbsent(key, ignored -> new AtomicInteger()).incrementAndGet();
            Log.w(TAG, key + " x" + count);
        } catch (RuntimeException ignored) {
            // Diagnostics never affect the probe.
        }
    }
}
