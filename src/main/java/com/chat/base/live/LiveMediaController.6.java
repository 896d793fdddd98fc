package com.chat.base.live;
import android.os.Handler;
import android.os.Looper;

import com.alivc.rtc.AliRtcEngine;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public final class LiveMediaController {
    final Handler main = new Handler(Looper.getMainLooper());

    private final BooleanSupplier trusted;
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    final LivePublishReadiness readiness = new LivePublishReadiness();
    private LivePublishDiagnostics diagnostics;

    private AliRtcEngine engine;
    String session;
    private long generation;
    private long expiresAt;
    private long mediaGeneration;
    private boolean joined;
    private boolean mediaVideo;
    private JSONObject pendingJoin;
    private Response startCallback;
    private String channel = ""; private String uid = "";
    long lastAuthRefresh;
    boolean foreground = true;
    private String emittedPhase = "CONNECTING";
    private boolean connectionReady = true;
    private boolean switching;
    private long connectionVersion;
    private boolean connectionReconciled;
    boolean audioPublishBanned;
    private long healthAt;
    private long lastHealthSent;
    boolean backgroundMediaActive;
    private boolean previewOnly;
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    boolean captureApplied;
    boolean captureProtocol;
    /**
     * Volatile because SDK callback threads read it before posting to the main thread.
     */
    volatile long captureSourceVersion;
    private long resumeOperation;
    boolean resumeRequested;
    long videoEvidenceAt;
    long audioEvidenceAt;
    private boolean cameraCaptured;
    boolean microphoneCaptured;
    /**
     * A value of -1 means no statistics have been received yet.
     */
    private long firstCaptureFps = -1L;
    private long firstEncodeFps = -1L;
    private long firstSendFps = -1L;
    private int firstVideoState = -1;
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);

    static boolean mic(AliRtcEngine.AliRtcAudioTrack track) {
        return track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic || track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackBoth;
    }

    static boolean camera(AliRtcEngine.AliRtcVideoTrack track) {
        return track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera || track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth;
    }

    /**
     * An expiresAt of zero or less means no expiry. In the background, media counts only while the
     * microphone service is ready for this session.
     */
    private boolean authorized() { return (foreground || (backgroundMediaActive && LiveMicrophoneService.ready(session))) && trusted.getAsBoolean() && (expiresAt <= 0 || System.currentTimeMillis() < expiresAt); }

    /**
     * Every deferred callback checks this, so work from an older session, media generation or
     * engine, or work arriving mid-switch, is dropped.
     */
    final boolean current(long generation, long mediaGeneration, AliRtcEngine engine) {
        return policy.current(generation) && this.mediaGeneration == mediaGeneration && this.engine == engine && !switching && authorized();
    }

    /**
     * The order sets priority: preview hides everything, and interruption outranks an idle or
     * reconnecting session.
     */
    private String phase() {
        if (previewOnly) return "PREVIEW";
        if (captureProtocol && capture.interrupted()) return "INTERRUPTED";
        if (session == null) return "IDLE";
        if (joined && !connectionReady) return "RECONNECTING";
        return readiness.phase();
    }

    /**
     * STOPPED maps to IDLE and RECONNECTING maps to CONNECTING. Any other value passes through
     * unchanged.
     */
    private static String bridgePhase(String value) {
        if ("STOPPED".equals(value)) return "IDLE";
        return "RECONNECTING".equals(value) ? "CONNECTING" : value;
    }

    private boolean freshCaptureEvidence() {
        long now = System.currentTimeMillis();
        if (!captureApplied || (capture.interrupted() && !resumeRequested)) return false;
        // The ternary binds looser than &&, so a foreground camera capture needs a captured camera
        // frame, and every other case needs active placeholder frames instead.
        if (foreground && capture.camera() ? !cameraCaptured : !placeholder.active()) return false;
        // Video evidence counts only if it is at most 5000 ms old. The same limit applies to audio
        // below.
        if (videoEvidenceAt <= 0 || now - videoEvidenceAt > 5000) return false;
        // Without microphone capture, fresh video alone is enough.
        if (!capture.microphone()) return true;
        return !audioPublishBanned && audioPermission() && microphoneCaptured && audioEvidenceAt > 0 && now - audioEvidenceAt <= 5000;
    }

    final void publishPhase() {
        String next = phase();
        if (captureProtocol && diagnostics != null) {
            long now = System.currentTimeMillis();
            // One bit per unmet publishing precondition.
            int reason = 0;
            // For example, not joined and no capture applied gives 1 | 2 = 3.
            if (!joined) reason |= 1;
            if (!captureApplied) reason |= 1 << 1;
            if (capture.interrupted() && !resumeRequested) reason |= 1 << 2;
            if (foreground && capture.camera() ? !cameraCaptured : !placeholder.active()) reason |= 1 << 3;
            if (videoEvidenceAt <= 0 || now - videoEvidenceAt > 5000) reason |= 1 << 4;
            if (capture.microphone() && (audioEvidenceAt <= 0 || now - audioEvidenceAt > 5000)) reason |= 1 << 5;
            if (capture.microphone() && !microphoneCaptured) reason |= 1 << 6;
            if (capture.microphone() && !audioPermission()) reason |= 1 << 7;
            if (capture.microphone() && audioPublishBanned) reason |= 1 << 8;
            // Flags pack microphone=1, camera=2, foreground=4, resumeRequested=8, so a foreground
            // camera and microphone capture gives 7. Ages are -1 with no evidence and are clamped
            // at 0 if the clock moved back.
            diagnostics.record(LivePublishDiagnostics.Event.CAPTURE_HEALTH_GATE, capture.operation(), reason,
                    readiness.missingEvidence(),
                    (capture.microphone() ? 1L : 0L) | (capture.camera() ? 1L << 1 : 0L)
                            | (foreground ? 1L << 2 : 0L) | (resumeRequested ? 1L << 3 : 0L),
                    videoEvidenceAt <= 0 ? -1 : Math.max(0L, now - videoEvidenceAt),
                    audioEvidenceAt <= 0 ? -1 : Math.max(0L, now - audioEvidenceAt));
        }
        // Health is resent at most every 2000 ms. A recovery from interruption is sent at once,
        // because it also clears the interrupted state.
        if (captureProtocol && joined && freshCaptureEvidence() && "PUBLISHING".equals(readiness.phase())) {
            healthAt = System.currentTimeMillis();
            boolean recovered = resumeRequested && capture.interrupted() && capture.resumeCurrent(resumeOperation);
            // The phase is recomputed because INTERRUPTED no longer applies once the capture has
            // recovered.
            if (recovered) { capture.recovered(); next = phase(); }
            if (recovered || healthAt - lastHealthSent >= 2000) {
                lastHealthSent = healthAt;
                capture.observed();
                observeHealth("PUBLISHING");
            }
        }
        // Phases are emitted only after joining and only on a change, so repeated calls are cheap.
        if (!joined || next.equals(emittedPhase)) return;
        emittedPhase = next;
        emit(next, "OK");
    }

    /**
     * This runs once per connection. The status is read now and again 1 s later to catch a change
     * that was missed between the two reads.
     */
    private void reconcileConnection(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine) {
        if (connectionReconciled) return;
        connectionReconciled = true;
        connectionState(expectedGeneration, expectedMediaGeneration, expectedEngine, expectedEngine.getCurrentConnectionStatus(), -1);
        main.postDelayed(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine)) {
                connectionState(expectedGeneration, expectedMediaGeneration, expectedEngine,
                        expectedEngine.getCurrentConnectionStatus(), -1);
            }
        }, 1000);
    }

    private void connectionState(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                                 AliRtcEngine.AliRtcConnectionStatus status, int reason) {
        diagnostics.record(LivePublishDiagnostics.Event.CONNECTION_STATE, status == null ? -1 : status.getValue(), reason);
        // A failed status stops the session even before joining.
        if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) {
            stop("RTC_CONNECTION_FAILED", true);
            return;
        }
        if (!joined || status == null) return;
        boolean ready = status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected;
        // Only real transitions go further, so repeated identical statuses do not re-render.
        if (ready == connectionReady) return;
        connectionReady = ready;
        // The version is bumped on every change, so a 15 s timeout armed by an earlier drop finds
        // a different version and does nothing after a later reconnect.
        long expectedConnection = ++connectionVersion;
        subscriptions.connection(expectedMediaGeneration, ready);
        renderPeers(); publishPhase();
        if (ready) { syncPeers(); return; }
        // A dropped connection gets 15 s to recover. If it is still not connected then, the
        // session stops. A null status leaves the session running.
        main.postDelayed(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    && connectionVersion == expectedConnection && !connectionReady) {
                AliRtcEngine.AliRtcConnectionStatus current = expectedEngine.getCurrentConnectionStatus();
                if (current == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected)
                    connectionState(expectedGeneration, expectedMediaGeneration, expectedEngine, current, -1);
                else if (current != null) stop("RTC_CONNECTION_TIMEOUT", true);
            }
        }, 15000);
    }

    private boolean setupCall(LivePublishDiagnostics.Event event, int code) {
        diagnostics.record(event, code);
        // Any nonzero code ends the session with MEDIA_SETUP_FAILED.
        if (code == 0) return true;
        stop("MEDIA_SETUP_FAILED", true);
        return false;
    }

    private void publishState(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                              LivePublishDiagnostics diagnostics, boolean video, String expectedChannel,
                              int oldState, int state, int reason, int previousReason) {
        // The resume operation and source version are read before posting. The lambda on the main
        // thread can then drop results from a capture that was replaced in the meantime.
        long expectedResume = capture.operation();
        long expectedSource = captureSourceVersion;
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || captureProtocol && !capture.resumeCurrent(expectedResume) || !channel.equals(expectedChannel)) return;
            diagnostics.record(video ? LivePublishDiagnostics.Event.VIDEO_PUBLISH_STATE
                    : LivePublishDiagnostics.Event.AUDIO_PUBLISH_STATE,
                    oldState, state, reason, previousReason);
            // The video state is kept only if the capture source has not changed. The state is
            // still recorded in diagnostics either way.
            if (video && expectedSource == captureSourceVersion) {
                firstVideoState = state;
                if (state == 3) diagnostics.videoStage(3);
            }
            if (!video && captureProtocol) {
                // A ban stays set until a later state 3 arrives. Other reasons do not clear it.
                if (previousReason == AliRtcEngine.AliRtcPublishStateChangedReason
                        .AliRtcPublishStateChangedByBan.getValue() && state != 3) {
                    audioPublishBanned = true;
                } else if (state == 3) {
                    audioPublishBanned = false;
                }
                // A state outside 2..3, or a ban, discards audio evidence. freshCaptureEvidence
                // then fails until new audio arrives.
                if (state < 2 || state > 3 || audioPublishBanned) { clearAudioConfirmation(); audioEvidenceAt = 0; }
            }
            readiness.state(video, state);
            publishPhase();
        });
    }

    final void packet(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                LivePublishDiagnostics diagnostics, boolean video, String expectedChannel, int totalSize) {
        long expectedResume = capture.operation();
        long expectedSource = captureSourceVersion;
        main.post(() -> {
            // Packets are stricter than publish states: a changed capture source also drops them.
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || captureProtocol && (!capture.resumeCurrent(expectedResume)
                    || expectedSource != captureSourceVersion) || !channel.equals(expectedChannel)) return;
            diagnostics.record(video ? LivePublishDiagnostics.Event.FIRST_VIDEO_PACKET_SENT
                    : LivePublishDiagnostics.Event.FIRST_AUDIO_PACKET_SENT, totalSize);
            readiness.firstPacket(video); publishPhase();
        });
    }

    final void videoStats(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                    LivePublishDiagnostics diagnostics, long expectedResume, long expectedSource, int csr, int cfr, int esr,
                    int cw, int ch, int ew, int eh, int encoded, int dropped, int totalDropped) {
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || captureProtocol && (!capture.resumeCurrent(expectedResume) || expectedSource != captureSourceVersion)) return;
            firstCaptureFps = csr; firstEncodeFps = cfr; firstSendFps = esr;
            diagnostics.record(LivePublishDiagnostics.Event.VIDEO_PIPELINE, csr, cfr, esr, cw, ch, ew, eh);
            // The engine queries are passed as suppliers, so they run only when diagnostics asks
            // for them.
            diagnostics.videoRuntime(encoded, dropped, totalDropped, () -> expectedEngine.isDualStreamPublished() ? 1 : 0,
                    () -> {
                        AliRtcEngine.AliRtcVideoFormat format = expectedEngine.getVideoCodecType(
                                AliRtcEngine.AliRtcVideoCodecKindType.AliRtcVideoCodecKind_Encoder);
                        return format == null ? -1 : format.getValue();
                    },
                    () -> {
                        AliRtcEngine.AliRtcVideoCodecManufacturer manufacturer = expectedEngine.getCurrentEncoderManufacturer(
                                AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                        return manufacturer == null ? -1 : manufacturer.getValue();
                    },
                    android.os.Process::getElapsedCpuTime);
            readiness.videoStats(csr, cfr, esr, cw, ch, ew, eh); publishPhase();
        });
    }

    private void subscriptionState(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                                   String peerId, LiveRemoteSubscriptions.Track track,
                                   AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState state,
                                   String expectedChannel) {
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || !channel.equals(expectedChannel)) return;
            boolean confirmed = state == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed;
            // A release means a subscribing or subscribed track dropped to no-subscribe or idle.
            // Other transitions are not releases.
            boolean released = (oldState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribing
                    || oldState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed)
                    && (state == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsNoSubscribe
                    || state == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribeIdle);
            subscriptions.confirm(expectedMediaGeneration, peerId, track, confirmed, released); renderPeers();
        });
    }

    final void diagnostic(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                    LivePublishDiagnostics diagnostics, LivePublishDiagnostics.Event event, long... values) {
        main.post(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine)) diagnostics.record(event, values);
        });
    }

    private void observeCapture(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                                LivePublishDiagnostics diagnostics) {
        expectedEngine.registerVideoSampleObserver(new AliRtcEngine.AliRtcVideoObserver() {
            @Override public int onGetObservedFramePosition() {
                // Both positions are requested in one bitmask, so each frame is seen after capture
                // and again before encoding.
                return AliRtcEngine.AliRtcVideoObserPosition.AliRtcPositionPostCapture.getValue()
                        | AliRtcEngine.AliRtcVideoObserPosition.AliRtcPositionPreEncoder.getValue();
            }
            @Override public boolean onLocalVideoSample(AliRtcEngine.AliRtcVideoSourceType source,
                                                     AliRtcEngine.AliRtcVideoSample sample) {
                sample(LivePublishDiagnostics.Stage.POST_CAPTURE, sample);
                return false;
            }
            @Override public boolean onPreEncodeVideoSample(AliRtcEngine.AliRtcVideoSourceType source,
                                                         AliRtcEngine.AliRtcVideoSample sample) {
                sample(LivePublishDiagnostics.Stage.PRE_ENCODER, sample);
                return false;
            }
            private void sample(LivePublishDiagnostics.Stage stage, AliRtcEngine.AliRtcVideoSample sample) {
                if (sample == null) diagnostics.sample(stage, null, -1, -1, -1, false);
                else diagnostics.sample(stage, sample.data, sample.width, sample.height, sample.strideY,
                        sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420
                                || sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatNV12
                                || sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatNV21
                                || sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI422);
            }
        });
        // Sampling stops after 30 s only while the same session is still current.
        main.postDelayed(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine)) {
                diagnostics.stopCapture(); unobserve(expectedEngine);
            }
        }, 30000);
    }

    private static void unobserve(AliRtcEngine expectedEngine) {
        // Unregistration errors are ignored so teardown cannot throw.
        try { expectedEngine.unRegisterVideoSampleObserver(); } catch (Throwable ignored) {}
    }

    private void apply(JSONObject state) {
        // While switching, only the latest requested state is kept. Earlier ones are overwritten.
        if (switching) { pendingJoin = state; return; }
        if (engine == null) return;
        // A change of channel, user or audio/video mode replaces the channel rather than updating
        // it in place.
        if (!channel.equals(state.optString("channelId")) || !uid.equals(state.optString("userId"))
                || mediaVideo != "VIDEO".equals(state.optString("mode"))) { replaceChannel(state); return; }
        // The token is refreshed at most once every 30 s. Failure ends the session.
        if (System.currentTimeMillis() - lastAuthRefresh >= 30000) {
            int authCode = engine.refreshAuthInfo(state.optString("token")); observeFirstAuth(3, authCode);
            if (authCode != 0) {
                firstCritical(4, authCode);
                stop("MEDIA_AUTH_FAILED", true);
                return;
            }
            lastAuthRefresh = System.currentTimeMillis();
        }
        updatePeers(state); syncPeers();
    }

    private void join(JSONObject state) {
        if (engine == null || session == null) return;
        channel = state.optString("channelId"); uid = state.optString("userId");
        // Joining counts as an auth refresh, so apply skips refreshing for the next 30 s.
        lastAuthRefresh = System.currentTimeMillis();
        updatePeers(state);
        int code = engine.joinChannel(state.optString("token"), channel, uid, state.optString("displayName"));
        diagnostics.record(LivePublishDiagnostics.Event.JOIN_CALL, code);
        if (code != 0) { stop("RTC_JOIN_FAILED", true); return; }
        long expectedGeneration = generation; long expectedMediaGeneration = mediaGeneration;
        AliRtcEngine expectedEngine = engine;
        // A join not confirmed within 15 s stops the session.
        main.postDelayed(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine) && !joined)
                stop("RTC_JOIN_TIMEOUT", true);
        }, 15000);
    }

    private void joined(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                        int code, String expectedChannel) {
        if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine) || !channel.equals(expectedChannel)) return;
        if (code != 0) { stop("RTC_JOIN_FAILED", true); return; }
        // Duplicate join callbacks are ignored, so the start callback is answered only once.
        if (joined) return;
        joined = true;
        diagnostics.videoStage(2);
        readiness.joined(); subscriptions.joined(expectedMediaGeneration); syncPeers();
        reply(startCallback, true, "JOINED"); startCallback = null;
        // Setting JOINED here means publishPhase emits only a phase that differs from JOINED.
        emittedPhase = "JOINED"; emit("JOINED", "OK");
        publishPhase();
    }

}
