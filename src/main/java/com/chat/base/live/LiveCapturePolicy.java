package com.chat.base.live;

/**
 * The capture the page asked for (microphone, camera) with its generations: operation (each page
 * command), media-state revision and controller epoch from the server, and the native health
 * generation. Also the interruption state and its recovery deadline.
 */
final class LiveCapturePolicy {
    /** How long an interrupted capture may wait for a resume before the session ends. */
    static final long RECOVERY_WINDOW_MS = 60_000L;

    private boolean microphone, camera, interrupted;
    private long operation, revision, epoch, health, deadline, interruptedAt;

    void begin(boolean mic, boolean cam, long operation, long revision, long epoch) {
        microphone = mic;
        camera = cam;
        this.operation = operation;
        this.revision = revision;
        this.epoch = epoch;
        health = 0;
        interrupted = false;
        deadline = interruptedAt = 0;
    }

    boolean microphone() { return microphone; }
    boolean camera() { return camera; }
    long operation() { return operation; }
    long revision() { return revision; }
    long epoch() { return epoch; }
    long health() { return health; }
    long deadline() { return deadline; }
    long interruptedAt() { return interruptedAt; }
    boolean interrupted() { return interrupted; }

    /** Takes a new capture; false (and nothing changes) for another epoch or an older operation or revision. */
    boolean command(boolean mic, boolean cam, long operation, long revision, long epoch) {
        if (!acknowledge(operation, revision, epoch)) return false;
        microphone = mic;
        camera = cam;
        return true;
    }

    /** Moves to the page's operation and revision unless they are older than what is held. */
    boolean acknowledge(long operation, long revision, long epoch) {
        if (epoch != this.epoch || operation < this.operation || revision < this.revision) return false;
        this.operation = operation;
        this.revision = revision;
        return true;
    }

    /** A resume is possible unless an interruption's recovery deadline has passed. */
    boolean resume(long nowMillis) {
        return !interrupted || nowMillis < deadline;
    }

    void interrupt(long nowMillis) {
        interrupted = true;
        interruptedAt = nowMillis;
        deadline = nowMillis + RECOVERY_WINDOW_MS;
        health++;
    }

    boolean resumeCurrent(long operation) {
        return operation == this.operation;
    }

    void recovered() {
        interrupted = false;
        interruptedAt = deadline = 0;
    }

    /** A new health report is about to be sent. */
    void observed() {
        health++;
    }

    void seedHealth(long value) {
        health = Math.max(health, value);
    }

    void seedOperation(long value) {
        operation = Math.max(operation, value);
    }
}
