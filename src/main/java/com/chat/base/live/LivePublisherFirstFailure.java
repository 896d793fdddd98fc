package com.chat.base.live;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * The first failure of one publish attempt. Keeps the latest once-a-second context sample and a
 * short trail of auth, view, lifecycle and HTTP records; the first critical event is logged with
 * its context and the trail, and stop logs a one-line summary and ends the tracker.
 */
final class LivePublisherFirstFailure {
    private static final int TRAIL = 12;
    private final LongSupplier clock;
    private final Consumer<String> log;
    private final long started;
    private final Deque<String> trail = new ArrayDeque<>();
    private long[] last;
    private String first;
    private boolean active = true;

    LivePublisherFirstFailure(LongSupplier clock, Consumer<String> log) {
        this.clock = clock;
        this.log = log;
        started = clock.getAsLong();
    }

    synchronized boolean active() {
        return active;
    }

    synchronized void sample(long[] context) {
        if (active) last = context;
    }

    /** Events: 1 device, 2 RTC error, 3 interruption, 4 auth refresh, 6 stop, 7 HTTP, 8 local view. */
    synchronized void critical(int event, int code, long[] context) {
        if (!active || first != null) return;
        first = "event=" + event + " code=" + code + " t=" + age();
        log.accept("first " + first + " context=" + Arrays.toString(context) + " before=" + Arrays.toString(last)
                + " trail=" + trail);
    }

    synchronized void auth(int state, int code, long expiresInMs, long count, long[] tuple) {
        note("auth state=" + state + " code=" + code + " expiresIn=" + expiresInMs + " n=" + count + " at=" + Arrays.toString(tuple));
    }

    synchronized void view(int code, int reason, int attached, int available, int windowVisibility, int visibility,
                           int width, int height, int left, int top, long[] tuple) {
        note("view code=" + code + " reason=" + reason + " attached=" + attached + " available=" + available
                + " windowVisibility=" + windowVisibility + " visibility=" + visibility + " size=" + width + "x" + height
                + " at=" + left + "," + top + " tuple=" + Arrays.toString(tuple));
    }

    /** 1 paused, 2 resumed. */
    synchronized void state(int reason, long[] context) {
        note("state reason=" + reason + " context=" + Arrays.toString(context));
    }

    /** type 1 refresh, 2 observe; operation 1 queued, 2 status, 3 failed. */
    synchronized void http(int type, int operation, int status, int reusedOrReason, long queueAgeMs, long[] start, long[] now) {
        note("http type=" + type + " op=" + operation + " status=" + status + " detail=" + reusedOrReason
                + " age=" + queueAgeMs + " start=" + Arrays.toString(start) + " now=" + Arrays.toString(now));
    }

    synchronized void stop(int reasonCode) {
        if (!active) return;
        active = false;
        log.accept("stop reason=" + reasonCode + " t=" + age() + " first=" + (first == null ? "none" : first));
    }

    private void note(String record) {
        if (!active) return;
        if (trail.size() == TRAIL) trail.removeFirst();
        trail.addLast("t=" + age() + " " + record);
    }

    private long age() {
        return clock.getAsLong() - started;
    }
}
