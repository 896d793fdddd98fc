package com.chat.base.live;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/**
 * Log lines (tag AppLiveMedia) about one publisher: engine calls, states, packets and stats, each
 * event at most once a second unless a capture command opened a control window. When capture
 * diagnostics were asked for, local frames are sampled for 30 s (count and dark frames per stage).
 */
final class LivePublishDiagnostics {
    enum Event {
        CAMERA_FACING, CAPTURE_OBSERVE, AUDIO_CAPTURE_STATE, AUDIO_DEVICE_EXCEPTION, SUBSCRIPTION_ERROR, RTC_ERROR,
        CAPTURE_CONFIG_CALL, VIDEO_CONFIG_REQUEST, ENCODER_CALL, VIDEO_CAPTURE_CALL, VIDEO_PUBLISH_CALL,
        AUDIO_PUBLISH_CALL, LOCAL_VIEW_CALL, PREVIEW_CALL, AUDIO_CAPTURE_CALL, CAPTURE_HEALTH_GATE,
        CONNECTION_STATE, VIDEO_PUBLISH_STATE, AUDIO_PUBLISH_STATE, FIRST_VIDEO_PACKET_SENT,
        FIRST_AUDIO_PACKET_SENT, VIDEO_PIPELINE, JOIN_CALL, REMOTE_AUDIO_MUTE_CALL, SUBSCRIBE_AUDIO_CALL,
        SUBSCRIBE_VIDEO_CALL, AUDIO_STATS
    }

    enum Stage { POST_CAPTURE, PRE_ENCODER }

    private static final long QUIET_MS = 1_000L, CONTROL_WINDOW_MS = 5_000L, SAMPLE_WINDOW_MS = 30_000L,
            RUNTIME_EVERY_MS = 10_000L;
    private final LongSupplier clock;
    private final Consumer<String> log;
    private final boolean enabled;
    private final long started;
    private final Map<Event, Long> logged = new EnumMap<>(Event.class);
    private final Map<Event, Integer> counts = new EnumMap<>(Event.class);
    private final long[] frames = new long[Stage.values().length], dark = new long[Stage.values().length];
    private boolean capture, stopped;
    private long controlUntil, lastRuntime = -1;
    private int stage;

    LivePublishDiagnostics(LongSupplier clock, Consumer<String> log, boolean enabled, boolean captureRequested) {
        this.clock = clock;
        this.log = log;
        this.enabled = enabled;
        this.capture = captureRequested;
        started = clock.getAsLong();
    }

    synchronized void record(Event event, long... values) {
        if (!enabled || stopped) return;
        int count = counts.merge(event, 1, Integer::sum);
        long now = clock.getAsLong();
        Long last = logged.get(event);
        if (last != null && now - last < QUIET_MS && now >= controlUntil) return;
        logged.put(event, now);
        log.accept("event=" + event + " t=" + (now - started) + " n=" + count + " values=" + Arrays.toString(values));
    }

    /** After a capture command, every event is logged for a few seconds. */
    synchronized void controlWindow() {
        controlUntil = clock.getAsLong() + CONTROL_WINDOW_MS;
    }

    /** 1 preview running, 2 channel joined, 3 video published; only forward steps are logged. */
    synchronized void videoStage(int next) {
        if (!enabled || stopped || next <= stage) return;
        stage = next;
        log.accept("videoStage=" + next + " t=" + (clock.getAsLong() - started));
    }

    synchronized boolean captureActive() {
        return enabled && capture && !stopped && clock.getAsLong() - started < SAMPLE_WINDOW_MS;
    }

    synchronized void stopCapture() {
        if (!capture) return;
        capture = false;
        log.accept("captureSamples post=" + frames[0] + "/" + dark[0] + "dark pre=" + frames[1] + "/" + dark[1] + "dark");
    }

    synchronized void stop() {
        if (stopped) return;
        stopCapture();
        stopped = true;
        if (enabled) log.accept("stop videoStage=" + stage + " t=" + (clock.getAsLong() - started) + " events=" + counts);
    }

    /** One local frame; the mean of a sparse grid of Y samples below 20 counts as a dark frame. */
    synchronized void sample(Stage at, byte[] data, int width, int height, int strideY, boolean supportedFormat) {
        if (!captureActive()) return;
        frames[at.ordinal()]++;
        if (data == null || !supportedFormat || width <= 0 || height <= 0 || strideY < width
                || data.length < (long) strideY * height) return;
        long sum = 0, count = 0;
        for (int y = 0; y < height; y += Math.max(1, height / 8)) {
            for (int x = 0; x < width; x += Math.max(1, width / 8)) {
                sum += data[y * strideY + x] & 0xff;
                count++;
            }
        }
        if (count > 0 && sum / count < 20) dark[at.ordinal()]++;
    }

    /** Encoder figures every 10 s; the engine is asked only when a line is written. */
    synchronized void videoRuntime(int encoded, int dropped, int totalDropped, IntSupplier dualStream,
                                   IntSupplier codec, IntSupplier manufacturer, LongSupplier cpuTime) {
        if (!enabled || stopped) return;
        long now = clock.getAsLong();
        if (lastRuntime >= 0 && now - lastRuntime < RUNTIME_EVERY_MS) return;
        lastRuntime = now;
        log.accept("videoRuntime encoded=" + encoded + " dropped=" + dropped + " totalDropped=" + totalDropped
                + " dual=" + dualStream.getAsInt() + " codec=" + codec.getAsInt()
                + " encoder=" + manufacturer.getAsInt() + " cpuMs=" + cpuTime.getAsLong());
    }
}
