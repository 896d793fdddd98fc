package com.chat.base.live;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveMediaController {
    private static final long CAMERA_FACING_WINDOW_MS = 2_000L;
    private static final int CAMERA_FACING_ATTEMPTS = 8;
    private static final long CAMERA_FACING_POLL_MS = 250L;

    /**
     * Snapshot of the engine, camera identity and the three generation counters taken when the
     * attempt is created, so a later check can tell whether the capture it was started for is
     * still the one running.
     */
    private final class CameraFacingAttempt {
        final AliRtcEngine.AliRtcCameraDirection requested;
        final AliRtcEngine target = engine;
        final String identity = cameraIdentity();
        final long owner = generation;
        final long media = mediaGeneration;
        final long source = captureSourceVersion;
        /**
         * Both limits apply: 8 attempts at the 250 ms poll interval add up to about 2000 ms, so
         * whichever runs out first ends the attempt.
         */
        final long deadline = SystemClock.elapsedRealtime() + CAMERA_FACING_WINDOW_MS;
        int attempts;
        boolean corrected;

        CameraFacingAttempt(AliRtcEngine.AliRtcCameraDirection requested) {
            this.requested = requested;
        }

        boolean withinDeadline() {
            return SystemClock.elapsedRealtime() < deadline && attempts < CAMERA_FACING_ATTEMPTS;
        }
    }

    private final FrameLayout surface;
    private final BooleanSupplier trusted;
    final Handler main = new Handler(Looper.getMainLooper());
    private LivePublishDiagnostics diagnostics;
    private boolean closed;
    private boolean polling;
    private long cameraFacingSerial;
    private Runnable cameraFacingPending;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    private long generation;
    private long mediaGeneration;
    volatile long captureSourceVersion;
    private long expiresAt;
    private AliRtcEngine engine;
    private View localView;
    private JSONObject grant;
    private String origin;
    private String nativeToken;
    String session;
    private String preparationId = "";
    boolean captureProtocol;
    final LivePublishReadiness readiness = new LivePublishReadiness();
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);
    private String deviceId = "";
    private String deviceToken = "";
    private String savedCameraIdentity = "";
    boolean foreground = true;
    boolean resumeRequested;
    boolean captureApplied;
    boolean backgroundMediaActive;
    boolean microphoneCaptured;
    boolean permissionPending;
    private LivePublisherFirstFailure firstFailure;
    private long firstObserveCount;
    private int firstPreviewBound;
    private long firstRefreshCount;
    private long healthAt;
    private boolean previewOnly;
    private boolean cameraCaptured;
    private boolean cameraSuspendedForBackground;
    private long resumeOperation;

    private void facingRecord(int result, AliRtcEngine.AliRtcCameraDirection requested,
                              AliRtcEngine.AliRtcCameraDirection actual, int error, int stage) {
        LivePublishDiagnostics records = diagnostics;
        if (records == null) return;
        records.record(LivePublishDiagnostics.Event.CAMERA_FACING, result,
                capture.operation(), mediaGeneration, captureSourceVersion,
                cameraDirectionNumber(requested), cameraDirectionNumber(actual),
                !savedCameraIdentity.isEmpty() && savedCameraIdentity.equals(cameraIdentity()) ? 1 : 0,
                error, stage);
    }

    private void cancelCameraFacingCheck() {
        // Bumping the serial lets a check that is already running see that it is stale;
        // removeCallbacks only drops a check that is still queued.
        cameraFacingSerial += 1L;
        if (cameraFacingPending != null) main.removeCallbacks(cameraFacingPending);
        cameraFacingPending = null;
    }

    private void scheduleCameraFacingCheck(AliRtcEngine.AliRtcCameraDirection requested) {
        cancelCameraFacingCheck();
        cameraFacingPending = new CameraFacingCheck(
                new CameraFacingAttempt(requested), capture.operation());
        main.postDelayed(cameraFacingPending, CAMERA_FACING_POLL_MS);
    }

    /**
     * Keeps the same attempt, with its deadline, attempt count and captured context, when only the
     * operation generation moved. It is rearmed only if the pending check belonged to the old
     * operation and is still current and within its limits.
     */
    private void rearmCameraFacingCheck(long operation) {
        if (!(cameraFacingPending instanceof CameraFacingCheck)) return;
        CameraFacingCheck existing = (CameraFacingCheck) cameraFacingPending;
        if (existing.operation != operation
                || !existing.contextCurrent()
                || !existing.attempt.withinDeadline()) return;
        CameraFacingAttempt attempt = existing.attempt;
        // Cancelling first bumps the serial, so the old check cannot act even if it is already
        // dequeued.
        cancelCameraFacingCheck();
        cameraFacingPending = new CameraFacingCheck(attempt, capture.operation());
        main.postDelayed(cameraFacingPending, CAMERA_FACING_POLL_MS);
    }

    private void finishCapture(boolean microphone, boolean camera) {
        if (engine == null) return;
        if (localView == null) {
            localView = label("摄像头已关闭");
            surface.addView(localView);
        }
        // INVISIBLE rather than GONE keeps the view's layout space while the camera is off.
        localView.setVisibility(camera ? View.VISIBLE : View.INVISIBLE);
        position();
        healthAt = System.currentTimeMillis();
        // Fails only when a requested source was not actually captured. A source the user turned
        // off never counts as a failure.
        if ((microphone && !microphoneCaptured) || (camera && !cameraCaptured)) {
            emit("FAILED", "CAPTURE_FAILED");
            observeHealth("FAILED");
            stop("CAPTURE_FAILED", true);
        } else if (previewOnly) {
            emit("PREVIEW", "OK");
        }
    }

    private JSONObject captureState() throws Exception {
        boolean publishing = "PUBLISHING".equals(phase());
        return new JSONObject()
                .put("microphone", capture.interrupted() ? "INTERRUPTED"
                        : !capture.microphone() ? "OFF_BY_USER"
                        : previewOnly ? "PREVIEW"
                        : microphoneCaptured ? (publishing ? "PUBLISHING" : "STARTING") : "FAILED")
                .put("camera", capture.interrupted() || cameraSuspendedForBackground ? "INTERRUPTED"
                        : !capture.camera() ? "OFF_BY_USER"
                        : previewOnly ? "PREVIEW"
                        : cameraCaptured ? (publishing ? "PUBLISHING" : "STARTING") : "FAILED")
                .put("placeholder", placeholder.active() ? (publishing ? "PUBLISHING" : "STARTING") : "OFF_BY_USER");
    }

    private JSONObject captureReceipt(JSONObject receipt) throws Exception {
        // sessionId is left out of the receipt while there is no session; every other field is
        // always written.
        if (session != null) receipt.put("sessionId", session);
        return receipt
                .put("captureProtocolVersion", 1)
                .put("operationGeneration", capture.operation())
                .put("mediaStateRevision", capture.revision())
                .put("controllerEpoch", capture.epoch())
                .put("preparationId", preparationId)
                .put("captureState", captureState())
                .put("nativeHealthGeneration", capture.health())
                .put("nativeHealthAt", healthAt)
                .put("interruptedAt", capture.interruptedAt())
                .put("recoveryDeadline", capture.deadline())
                .put("appForeground", foreground)
                .put("cameraSuspendedForBackground", cameraSuspendedForBackground)
                .put("backgroundAudioPublishingReady", LiveMicrophoneService.ready(session));
    }

    private void observeHealth(String state) {
        if (deviceId.isEmpty() || deviceToken.isEmpty() || session == null || network.isShutdown()) return;
        try {
            // Publishing is claimed only when the caller's state and the readiness phase both say
            // PUBLISHING.
            boolean publishing = "PUBLISHING".equals(state)
                    && "PUBLISHING".equals(readiness.phase());
            // Every value the network thread needs is copied here on the calling thread, because
            // these fields can change before the post runs.
            boolean retry = resumeRequested;
            long operation = capture.operation();
            long health = capture.health();
            long lifecycle = generation;
            JSONObject body = new JSONObject()
                    .put("operationGeneration", operation)
                    .put("nativeHealthGeneration", health)
                    .put("nativeHealthAt", System.currentTimeMillis())
                    .put("state", state)
                    .put("resumeRequested", retry)
                    .put("microphonePublishing", publishing && microphoneCaptured)
                    .put("cameraPublishing", publishing && cameraCaptured)
                    .put("screenPublishing", false)
                    .put("placeholderPublishing", publishing && placeholder.active())
                    .put("appForeground", foreground)
                    .put("cameraSuspendedForBackground", cameraSuspendedForBackground)
                    .put("backgroundAudioPublishingReady", LiveMicrophoneService.ready(session))
                    .put("backgroundAudioPublishing", publishing
                            && !foreground && backgroundMediaActive
                            && microphoneCaptured && placeholder.active());
            String base = origin;
            String id = deviceId;
            String secret = deviceToken;
            LivePublishDiagnostics records = diagnostics;
            LivePublisherFirstFailure firstSession = firstFailure;
            long[] firstStats = firstTuple();
            long firstStarted = SystemClock.elapsedRealtime();
            firstObserveCount += 1L;
            observeFirstHttp(firstSession, 2, 1, 0, 0, 0L, firstStats);
            network.execute(() -> {
                long duration = Math.max(0L, SystemClock.elapsedRealtime() - firstStarted);
                int result;
                int stage;
                try {
                    if (records != null) {
                        records.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE, 1,
                                operation, health, 0, 0);
                    }
                    devicePost(base, id, "observe", secret, body, status -> {
                        observeFirstHttp(firstSession, 2, 2, status, 0, duration, firstStats);
                        if (records != null) {
                            records.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE, 3,
                                    operation, health, status, 0);
                        }
                    });
                    if (records != null) {
                        records.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE, 2,
                                operation, health, 0, 0);
                    }
                    if (retry && publishing) {
                        // resumeRequested is cleared on the main thread, and only if the lifecycle
                        // and the operation that was reported are both still current. A newer
                        // operation keeps its pending resume.
                        main.post(() -> {
                            if (policy.current(lifecycle) && capture.resumeCurrent(operation)) {
                                resumeRequested = false;
                            }
                        });
                    }
                    return;
                } catch (Exception failure) {
                    // Result codes: 1 revoked session, 3 invalid grant, 5 stale generation, 6
                    // stale health, 2 any other media failure, 4 a non-media exception. The stage
                    // is 99 for non-media exceptions.
                    result = failure instanceof MediaFailure
                            ? ("MEDIA_SESSION_REVOKED".equals(((MediaFailure) failure).code) ? 1
                            : "INVALID_MEDIA_GRANT".equals(((MediaFailure) failure).code) ? 3
                            : "MEDIA_GENERATION_STALE".equals(((MediaFailure) failure).code) ? 5
                            : "MEDIA_HEALTH_STALE".equals(((MediaFailure) failure).code) ? 6 : 2)
                            : 4;
                    stage = failure instanceof MediaFailure ? firstReason(((MediaFailure) failure).code) : 99;
                }
                observeFirstHttp(firstSession, 2, 3, 0, stage, duration, firstStats);
                if (records != null) {
                    records.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE, 4,
                            operation, health, 0, result);
                }
            });
        } catch (Exception ignored) {
        }
    }

    // True while the same interrupted capture is still waiting for recovery within its deadline.
    private boolean negativeCurrent(long lifecycle, long operation, long deadline) {
        long now = System.currentTimeMillis();
        return policy.current(lifecycle) && !closed && captureProtocol && session != null
                && trusted.getAsBoolean()
                && capture.interrupted() && !resumeRequested
                && !microphoneCaptured && !cameraCaptured
                && capture.resumeCurrent(operation)
                && capture.deadline() == deadline && deadline > now
                && (expiresAt <= 0L || now < expiresAt);
    }

    final void interrupted(String reason) {
        // Without the capture protocol or a session, there is no recovery path, so an interruption
        // ends the session.
        if (!captureProtocol || session == null) {
            stop(reason, true);
            return;
        }
        // A repeated interruption is ignored, unless a resume was requested since the last one.
        if (capture.interrupted() && !resumeRequested) return;
        firstCritical(3, firstReason(reason));
        cancelCameraFacingCheck();
        rememberCameraDirection();
        long now = System.currentTimeMillis();
        capture.interrupt(now);
        resumeRequested = false;
        permissionPending = false;
        cameraSuspendedForBackground = false;
        backgroundMediaActive = false;
        // Bumping the source version makes any camera-facing attempt that captured the old version
        // stale.
        captureSourceVersion += 1L;
        invalidateFirstStats();
        captureApplied = false;
        firstPreviewBound = 0;
        clearAudioConfirmation();
        clearCaptureAudioEvidence();
        placeholder.stop();
        if (engine != null) {
            // Audio is unpublished before capture stops and audio focus is given up last.
            audioCall(4, 1, 0, engine.publishLocalAudioStream(false));
            audioCall(4, 3, 0, engine.stopAudioCapture());
            engine.enableLocalVideo(false);
            engine.stopPreview();
            engine.publishLocalVideoStream(false);
            audioCall(4, 5, 0, engine.abandonAudioFocus());
        }
        cameraCaptured = false;
        microphoneCaptured = false;
        healthAt = now;
        emit("INTERRUPTED", reason);
        observeHealth("INTERRUPTED");
        long lifecycle = generation;
        long deadline = capture.deadline();
        main.postDelayed(() -> {
            // The timer checks for its own deadline by equality, so a later interruption with a
            // new deadline is not stopped by an older timer. Wall-clock time is checked again
            // because the handler delay is not tied to it.
            if (!policy.current(lifecycle) || !capture.interrupted()
                    || capture.deadline() != deadline
                    || System.currentTimeMillis() < deadline) return;
            stop("RECOVERY_EXPIRED", true);
        }, Math.max(1L, deadline - now));
    }

    final void refresh(boolean start) {
        // The polling flag keeps refreshes from overlapping; it is cleared on the main thread when
        // the response is handled.
        if (session == null || closed || polling) return;
        // A background session whose microphone service is no longer ready is treated as an
        // interruption, not a refresh.
        if (backgroundMediaActive && !LiveMicrophoneService.ready(session)) {
            interrupted("BACKGROUND_SERVICE_STOPPED");
            return;
        }
        if (!trusted.getAsBoolean()) {
            stop("ACCOUNT_OR_PAGE_CHANGED", true);
            return;
        }
        if (expiresAt > 0 && System.currentTimeMillis() >= expiresAt) {
            stop("MEDIA_AUTH_EXPIRED", true);
            return;
        }
        polling = true;
        long lifecycle = generation;
        String base = origin;
        String token = nativeToken;
        LivePublisherFirstFailure firstMedia = firstFailure;
        long[] firstStats = firstTuple();
        long firstStarted = SystemClock.elapsedRealtime();
        firstRefreshCount += 1L;
        observeFirstHttp(firstMedia, 1, 1, 0, 0, 0L, firstStats);
        network.execute(() -> {
            long duration = Math.max(0L, SystemClock.elapsedRealtime() - firstStarted);
            JSONObject response = null;
            String error = null;
            try {
                response = deviceId.isEmpty()
                        ? post(base, "refresh", token, status ->
                        observeFirstHttp(firstMedia, 1, 2, status, 0, duration, firstStats))
                        : devicePost(
                        base, deviceId, "refresh", deviceToken, new JSONObject(), status ->
                                observeFirstHttp(firstMedia, 1, 2, status, 0, duration, firstStats));
            } catch (MediaFailure failure) {
                error = failure.code;
                observeFirstHttp(firstMedia, 1, 3, 0, firstReason(failure.code),
                        duration, firstStats);
            } catch (Exception ignored) {
                observeFirstHttp(firstMedia, 1, 3, 0, 19, duration, firstStats);
                error = "NETWORK_UNAVAILABLE";
            }
            String failure = error;
            JSONObject nextGrant = response;
            main.post(() -> {
                if (!policy.current(lifecycle)) return;
                polling = false;
                if (failure != null) {
                    // When expiresAt is 0 or in the past, any refresh failure stops the session. A
                    // failure during start, or a revoked session, also always stops it.
                    if (start || "MEDIA_SESSION_REVOKED".equals(failure)
                            || System.currentTimeMillis() >= expiresAt) {
                        stop(failure, true);
                        return;
                    }
                    emit("RECONNECTING", failure);
                    schedulePoll();
                    return;
                }
                try {
                    // Device-authenticated grants may omit mode; VIDEO is assumed so that
                    // validation passes.
                    if (!deviceId.isEmpty() && !nextGrant.has("mode")) {
                        nextGrant.put("mode", "VIDEO");
                    }
                    // The grant is validated before it replaces the current one. Any exception
                    // below leads to INVALID_MEDIA_GRANT.
                    validate(nextGrant);
                    grant = nextGrant;
                    expiresAt = nextGrant.getLong("expiresAt");
                    if (captureProtocol) {
                        // A grant from another controller epoch is rejected outright.
                        if (integer(nextGrant, "controllerEpoch") != capture.epoch()) throw new IllegalArgumentException();
                        long previousHealth = capture.health();
                        long previousOperation = capture.operation();
                        capture.seedHealth(integer(nextGrant, "nativeHealthGeneration"));
                        capture.seedOperation(integer(nextGrant, "operationGeneration"));
                        if (capture.operation() != previousOperation) {
                            invalidateFirstStats();
                        }
                        // Computed before the local command below, so only generations moved by
                        // the server count as new health.
                        boolean novelHealth = capture.health() != previousHealth
                                || capture.operation() != previousOperation;
                        if (resumeRequested && resumeOperation == previousOperation) {
                            resumeOperation = capture.operation();
                        }
                        JSONObject media = nextGrant.optJSONObject("initialMedia");
                        if (media == null) throw new IllegalArgumentException();
                        boolean[] values = captureValues(media);
                        // The server can only turn a source off, never on. For example, if the
                        // microphone is on locally and values[0] is false, the microphone becomes
                        // false and the operation goes up by 1.
                        boolean microphone = capture.microphone() && values[0];
                        boolean camera = capture.camera() && values[1];
                        boolean changed = microphone != capture.microphone() || camera != capture.camera();
                        capture.command(microphone, camera,
                                changed ? capture.operation() + 1L : capture.operation(),
                                integer(nextGrant, "revision"), capture.epoch());
                        if (capture.operation() != previousOperation) {
                            invalidateFirstStats();
                            migrateAudioConfirmation(previousOperation);
                            clearCaptureAudioEvidence();
                            // Passes the old operation so that only a facing check tied to it is
                            // carried over.
                            rearmCameraFacingCheck(previousOperation);
                        }
                        if (changed && engine != null) applyCapture(false);
                        // The interruption is reported again only when the server's generations
                        // moved and the same interruption is still waiting for recovery.
                        if (novelHealth && negativeCurrent(lifecycle, capture.operation(), capture.deadline())) {
                            observeHealth("INTERRUPTED");
                        }
                    }
                    loadPlaceholder(nextGrant);
                    // On start, permissions are requested instead of applying the grant, and no
                    // poll is scheduled from here.
                    if (start) {
                        requestPermissions();
                        return;
                    }
                    apply(nextGrant);
                } catch (Exception ignored) {
                    stop("INVALID_MEDIA_GRANT", true);
                    return;
                }
                schedulePoll();
            });
        });
    }

    private void validate(JSONObject candidate) throws Exception {
        if (candidate == null || candidate.optBoolean("simulation")) throw new IllegalArgumentException();
        if (!LiveSessionPolicy.validGrant(session, candidate.optString("sessionId"),
                candidate.optString("channelId"), candidate.optString("userId"),
                candidate.optLong("expiresAt"), System.currentTimeMillis())) {
            throw new IllegalArgumentException();
        }
        if (!"AUDIO".equals(candidate.optString("mode")) && !"VIDEO".equals(candidate.optString("mode"))) throw new IllegalArgumentException();
        String token = candidate.optString("token");
        // The token must be 1 to 4096 characters.
        if (token.isEmpty() || token.length() > 4096) throw new IllegalArgumentException();
        JSONArray peers = candidate.optJSONArray("peers");
        // The peers array is required and may hold 0 to 8 entries. Each userId must be 1 to 64
        // characters from letters, digits, underscore or hyphen.
        if (peers == null || peers.length() > 8) throw new IllegalArgumentException();
        for (int i = 0; i < peers.length(); i++) {
            String userId = peers.getJSONObject(i).optString("userId");
            if (!userId.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException();
        }
    }

    private static final class MediaFailure extends Exception {
        final String code;
        MediaFailure(String code) { this.code = code; }
    }
}
