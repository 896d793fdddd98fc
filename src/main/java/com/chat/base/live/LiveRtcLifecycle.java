package com.chat.base.live;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hands out the one RTC engine of the process and releases it again. A ticket is held from
 * acquire until its release has run; releases run one at a time on the given executor. While a
 * release is pending no new ticket is given (MEDIA_RELEASING); a release whose engine did not
 * report destruction in time blocks new tickets (MEDIA_RELEASE_FAILED) until it reports late.
 */
final class LiveRtcLifecycle {
    private static final long RELEASE_TIMEOUT_MS = 5_000L;

    /** Releases the engine; calls the given "done" once it is destroyed. */
    interface ReleaseAction { void release(Runnable done); }

    static final class Ticket {
        private boolean released;
    }

    private final ExecutorService releases;
    private Ticket held;
    private int pending;
    private boolean failed;

    LiveRtcLifecycle(ExecutorService releases) {
        this.releases = releases;
    }

    synchronized Ticket acquire() {
        if (pending > 0) throw new IllegalStateException("MEDIA_RELEASING");
        if (failed) throw new IllegalStateException("MEDIA_RELEASE_FAILED");
        if (held != null) throw new IllegalStateException("LIVE_BUSY");
        return held = new Ticket();
    }

    /** IDLE when nothing is held or releasing; otherwise ACTIVE, RELEASING or RELEASE_FAILED. */
    synchronized String idleState() {
        if (pending > 0) return "RELEASING";
        if (failed) return "RELEASE_FAILED";
        return held != null ? "ACTIVE" : "IDLE";
    }

    void release(Ticket ticket, ReleaseAction action) {
        release(ticket, action, null);
    }

    /** Queues the release; the ticket is handed back even without an action. after runs on success. */
    void release(Ticket ticket, ReleaseAction action, Runnable after) {
        synchronized (this) {
            if (ticket != null && ticket.released) return;
            pending++;
        }
        releases.execute(() -> {
            boolean done = true;
            if (action != null) {
                CountDownLatch destroyed = new CountDownLatch(1);
                Runnable late = () -> {
                    destroyed.countDown();
                    synchronized (this) { failed = false; }
                };
                try {
                    action.release(late);
                    done = destroyed.await(RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (Throwable error) {
                    done = false;
                }
            }
            synchronized (this) {
                pending--;
                if (ticket != null) {
                    ticket.released = true;
                    if (held == ticket) held = null;
                }
                if (!done) failed = true;
            }
            if (done && after != null) after.run();
        });
    }
}
