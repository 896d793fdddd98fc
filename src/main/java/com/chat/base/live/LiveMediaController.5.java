package com.chat.base.live;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public final class LiveMediaController {
    static final int REQUEST_PERMISSIONS = 4317;
    /**
     * A single shared daemon thread serializes release work for every controller. Being a daemon,
     * it does not keep the process alive.
     */
    private static final LiveRtcLifecycle RTC = new LiveRtcLifecycle(Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "live-rtc-release");
        t.setDaemon(true);
        return t;
    }));
    private final Activity activity;
    private final FrameLayout surface;
    private final BooleanSupplier trusted;
    final Handler main = new Handler(Looper.getMainLooper());
    final LivePublishReadiness readiness = new LivePublishReadiness();
    private LivePublishDiagnostics diagnostics;
    private boolean captureDiagnosticsRequested;
    private int firstDeviceType = -1;
    String session;
    private Response startCallback;
    private JSONObject grant;
    private AliRtcEngine engine;
    private View localView;
    private long generation;
    private long mediaGeneration;
    private LiveRtcLifecycle.Ticket rtcTicket;
    private boolean joined;
    private boolean mediaVideo;
    private boolean previewOnly;
    private long expiresAt;
    boolean foreground = true;
    private String emittedPhase = "CONNECTING";
    private boolean connectionReady = true;
    private boolean connectionReconciled;
    private long connectionVersion;
    long audioEvidenceAt;
    boolean audioPublishBanned;
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    boolean captureProtocol;
    boolean captureApplied;
    volatile long captureSourceVersion;
    boolean resumeRequested;
    boolean permissionPending;

    private long permissionOperation;
    private boolean permissionNeedsForeground;

    private void requestPermissions() {
        if (captureProtocol) {
            requestCapturePermissions();
            return;
        }
        // Only the mode "VIDEO" needs the camera. Any other or missing mode is treated as audio
        // only.
        boolean video = "VIDEO".equals(grant.optString("mode"));
        boolean hasAudio = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasVideo = !video || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (hasAudio && hasVideo) {
            initialize();
            return;
        }
        permissionPending = true;
        activity.requestPermissions(video
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
    }

    public void permissionsResult(int code) {
        // Results for other request codes, repeated deliveries (nothing pending) and results
        // arriving after the session ended are ignored. Preview-only use is the exception, since
        // it has no session.
        if (code != REQUEST_PERMISSIONS || !permissionPending || (session == null && !previewOnly)) return;
        permissionPending = false;
        if (captureProtocol) {
            // Nothing is applied in the background. The flag records that this result still has to
            // be acted on.
            if (!foreground) {
                permissionNeedsForeground = true;
                return;
            }
            if (capture.interrupted() && !resumeRequested) return;
            // The capture operation changed while the permission dialog was open. Permissions are
            // requested again for the new operation instead of applying this stale result.
            if (permissionOperation != capture.operation()) {
                requestCapturePermissions();
                return;
            }
            boolean micPermitted = capture.microphone()
                    && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean camPermitted = capture.camera()
                    && activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            // A requested device was refused. The command is narrowed to what is permitted, and
            // the operation is bumped so callbacks captured under the old operation stop counting
            // as fresh. Revision and epoch are kept.
            if (micPermitted != capture.microphone() || camPermitted != capture.camera()) {
                capture.command(micPermitted, camPermitted, capture.operation() + 1, capture.revision(), capture.epoch());
                invalidateFirstStats();
                emit("FAILED", "PERMISSION_DENIED");
            }
            // Before the channel is joined, the path goes through refresh. The start callback is
            // answered only on the already-joined branch.
            if (session != null && !joined) {
                expiresAt = 0;
                refresh(true);
            } else {
                applyCapture(resumeRequested);
                reply(startCallback, true, "OK");
                startCallback = null;
            }
            return;
        }
        // The trust check is repeated because the account or page can change while the dialog is
        // open. A denial ends the session.
        boolean granted = trusted.getAsBoolean()
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && (!"VIDEO".equals(grant.optString("mode"))
                || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            expiresAt = 0;
            refresh(true);
        } else {
            stop("PERMISSION_DENIED", true);
        }
    }

    private void initialize() {
        if (session == null || !foreground || !trusted.getAsBoolean()) {
            stop("ACCOUNT_OR_PAGE_CHANGED", true);
            return;
        }
        try {
            // A busy audio device is fatal only when the microphone is needed. Under the capture
            // protocol with the microphone off, setup continues.
            if (audioBusy() && (!captureProtocol || capture.microphone())) { stop("AUDIO_IN_USE", true); return; }
            // Both generation counters are captured here, together with the engine instance below.
            // Every listener callback re-checks them through current(...), so events from an
            // earlier attempt or an older engine are dropped. Incrementing mediaGeneration
            // invalidates every listener registered before this call.
            long current = generation;
            long media = ++mediaGeneration;
            invalidateFirstStats();
            // Diagnostics are created once and reused across reinitializations. The local copy
            // keeps callbacks from this attempt writing to the same instance.
            if (diagnostics == null) diagnostics = new LivePublishDiagnostics(SystemClock::elapsedRealtime, value -> Log.i("AppLiveMedia", value), true, captureDiagnosticsRequested);
            beginFirstFailure();
            LivePublishDiagnostics observation = diagnostics;
            // The release ticket is taken once and kept across reinitializations of the engine.
            if (rtcTicket == null) rtcTicket = RTC.acquire();
            AliRtcEngine created = AliRtcEngine.getInstance(activity.getApplicationContext());
            engine = created;
            AtomicLong audioSequence = new AtomicLong();
            // Per-attempt state is reset before the listener is attached, so no callback from this
            // engine can see values left over from a previous attempt.
            captureApplied = false;
            clearAudioConfirmation();
            audioPublishBanned = false;
            boolean video = mediaVideo = "VIDEO".equals(grant.optString("mode"));
            readiness.begin(video);
            if (captureProtocol) readiness.requirements(capture.microphone(), true, capture.camera());
            emittedPhase = "CONNECTING";
            audioEvidenceAt = 0;
            connectionReady = true;
            connectionReconciled = false;
            connectionVersion++;
            subscriptions.begin(media);
            // Remote streams are not auto-subscribed. Subscriptions are driven explicitly through
            // the subscriptions tracker.
            engine.setDefaultSubscribeAllRemoteAudioStreams(false);
            engine.setDefaultSubscribeAllRemoteVideoStreams(false);
            engine.setChannelProfile(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive);
            engine.setClientRole(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkInteractive);
            engine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
                @Override public void onJoinChannelResult(int result, String channel, int elapsed) {
                    // SDK callbacks arrive off the main thread. Each one is posted to the main
                    // handler so controller state is only touched on the main thread.
                    main.post(() -> joined(current, media, created, result, channel));
                }
                @Override public void onJoinChannelResult(int result, String channel, String uid, int elapsed) {
                    main.post(() -> joined(current, media, created, result, channel));
                }
                @Override public void OnLocalAudioStateChanged(int state) {
                    // The operation and sequence are read on the callback thread before posting.
                    // The record then shows the operation active when the event fired, alongside
                    // the operation current when it is handled.
                    long operation = capture.operation();
                    long sequence = audioSequence.incrementAndGet();
                    main.post(() -> {
                        boolean fresh = current(current, media, created)
                                && (!captureProtocol || capture.resumeCurrent(operation));
                        observation.record(LivePublishDiagnostics.Event.AUDIO_CAPTURE_STATE, state, sequence, operation, capture.operation(), media, fresh ? 1L : 0L);
                    });
                }
                @Override public void OnLocalDeviceException(
                        AliRtcEngine.AliRtcEngineLocalDeviceType deviceType,
                        AliRtcEngine.AliRtcEngineLocalDeviceExceptionType errorCode,
                        String message) {
                    int deviceCode = deviceType == null ? -1 : deviceType.getValue();
                    int errorCodeValue = errorCode == null ? -1 : errorCode.getValue();
                    long operation = capture.operation();
                    // This snapshot is compared on the main thread. A device exception counts as
                    // the first critical failure only if the capture source did not change between
                    // the callback and its handling.
                    long sourceVersion = captureSourceVersion;
                    long sequence = audioSequence.incrementAndGet();
                    main.post(() -> {
                        boolean fresh = current(current, media, created)
                                && (!captureProtocol || capture.resumeCurrent(operation));
                        if (fresh && sourceVersion == captureSourceVersion) {
                            firstDeviceType = deviceCode;
                            firstCritical(1, errorCodeValue);
                        }
                        observation.record(LivePublishDiagnostics.Event.AUDIO_DEVICE_EXCEPTION, deviceCode, errorCodeValue, sequence, operation, capture.operation(), media, fresh ? 1L : 0L);
                    });
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message) {
                    audio(oldState, newState, code, message, null);
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    audio(oldState, newState, code, message, reason);
                }
                // The track-specific overloads pass on only microphone-track events, so other
                // audio tracks cannot change publish state.
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message) {
                    if (mic(track)) audio(oldState, newState, code, message, null);
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    if (mic(track)) audio(oldState, newState, code, message, reason);
                }
                private void audio(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    publishState(current, media, created, observation, false, message, state(oldState), state(newState), code, reason == null ? -1 : reason.getValue());
                }
                @Override public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message) {
                    video(oldState, newState, code, message, null);
                }
                @Override public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    video(oldState, newState, code, message, reason);
                }
                private void video(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int code, String message, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    publishState(current, media, created, observation, true, message, state(oldState), state(newState), code, reason == null ? -1 : reason.getValue());
                }
                @Override public void onAudioSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int code, String message) {
                    subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.AUDIO, oldState, newState, message);
                }
                @Override public void onAudioSubscribeStateChanged(String uid, AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int code, String message) {
                    if (mic(track)) subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.AUDIO, oldState, newState, message);
                }
                @Override public void onVideoSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int code, String message) {
                    subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.VIDEO, oldState, newState, message);
                }
                @Override public void onScreenShareSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int code, String message) {
                    subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.SCREEN, oldState, newState, message);
                }
                @Override public void onOccurError(int code, String message) {
                    main.post(() -> {
                        if (!current(current, media, created)) return;
                        // Subscription-side errors are only recorded; they do not end the session.
                        if (code == 16974852
                                || code == android.R.attr.fontProviderQuery
                                || code == android.R.attr.primaryContentAlpha) {
                            observation.record(LivePublishDiagnostics.Event.SUBSCRIPTION_ERROR, code);
                            return;
                        }
                        // This code also counts only as a subscription error, but it additionally
                        // triggers a connection reconcile instead of stopping.
                        if (code == android.R.attr.fontProviderAuthority) {
                            observation.record(LivePublishDiagnostics.Event.SUBSCRIPTION_ERROR, code);
                            reconcileConnection(current, media, created);
                            return;
                        }
                        // Any other SDK error is fatal. It is noted as the first critical failure,
                        // and its code is included in the stop reason.
                        firstCritical(2, code);
                        observation.record(LivePublishDiagnostics.Event.RTC_ERROR, code);
                        stop("RTC_ERROR_" + code, true);
                    });
                }
                @Override public void onConnectionLost() {
                    main.post(() -> { if (current(current, media, created)) connectionState(current, media, created, created.getCurrentConnectionStatus(), -1); });
                }
                @Override public void onConnectionRecovery() {
                    main.post(() -> {
                        if (current(current, media, created)) {
                            connectionState(current, media, created, created.getCurrentConnectionStatus(), -1);
                            refresh(false);
                        }
                    });
                }
                @Override public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status, AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
                    main.post(() -> {
                        if (current(current, media, created)) connectionState(current, media, created, status, reason == null ? -1 : reason.getValue());
                    });
                }
            });
            engine.setRtcEngineNotify(new AliRtcEngineNotify() {
            });
            if (mediaVideo) {
                AliRtcEngine.AliEngineCameraCapturerConfiguration camera = new AliRtcEngine.AliEngineCameraCapturerConfiguration();
                camera.preference = AliRtcEngine.AliRtcCaptureOutputPreference.ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE;
                camera.fps = 25;
                if (captureProtocol) {
                    AliRtcEngine.AliRtcCameraDirection remembered = rememberedCameraDirection();
                    if (remembered != null) camera.cameraDirection = remembered;
                }
                int value = engine.setCameraCapturerConfiguration(camera);
                // A false result from setupCall ends initialization at this point. No later
                // configuration, join or poll runs.
                if (!setupCall(LivePublishDiagnostics.Event.CAPTURE_CONFIG_CALL, value)) return;
            }
            AliRtcEngine.AliRtcVideoEncoderConfiguration encoder =
                    new AliRtcEngine.AliRtcVideoEncoderConfiguration();
            encoder.dimensions = new AliRtcEngine.AliRtcVideoDimensions(720, 1280);
            encoder.frameRate = 25;
            encoder.bitrate = 1500;
            encoder.orientationMode = AliRtcEngine.AliRtcVideoEncoderOrientationMode
                    .AliRtcVideoEncoderOrientationModeFixedPortrait;
            if (mediaVideo) engine.setDeviceOrientationMode(
                    AliRtcEngine.AliRtcOrientationMode.AliRtcOrientationModePortrait);
            encoder.keyFrameInterval = 1000;
            encoder.forceStrictKeyFrameInterval = true;
            // These literals mirror the encoder settings above and must be kept in step with them
            // by hand.
            if (mediaVideo) observation.record(LivePublishDiagnostics.Event.VIDEO_CONFIG_REQUEST,
                    720L, 1280L, 25L,
                    1500L, encoder.keyFrameInterval,
                    encoder.forceStrictKeyFrameInterval ? 1L : 0L);
            if (mediaVideo && !setupCall(LivePublishDiagnostics.Event.ENCODER_CALL,
                    engine.setVideoEncoderConfiguration(encoder))) return;
            if (captureProtocol) {
                applyCapture(false);
                // A null engine after applyCapture ends initialization here, before any view, join
                // or poll.
                if (engine == null) return;
            } else {
                // The calls run in this order and short-circuit: video capture, video publish,
                // then audio publish. The first one to fail skips the rest.
                if (!setupCall(LivePublishDiagnostics.Event.VIDEO_CAPTURE_CALL,
                        engine.enableVideoCapture(mediaVideo))
                        || !setupCall(LivePublishDiagnostics.Event.VIDEO_PUBLISH_CALL,
                        engine.publishLocalVideoStream(mediaVideo))
                        || !setupCall(LivePublishDiagnostics.Event.AUDIO_PUBLISH_CALL,
                        audioCall(1, 1, 1, engine.publishLocalAudioStream(true)))) return;
                localView = mediaVideo ? engine.createRenderTextureView(activity) : label("语音连麦");
                surface.addView(localView);
                if (mediaVideo) {
                    int result = engine.setLocalViewConfig(canvas(localView), AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                    // The first call reports the view result with Integer.MIN_VALUE as the preview
                    // result, because preview has not been attempted yet. The second call carries
                    // the real preview result.
                    observeFirstView(result, Integer.MIN_VALUE);
                    if (!setupCall(LivePublishDiagnostics.Event.LOCAL_VIEW_CALL, result)) return;
                    int preview = engine.startPreview();
                    observeFirstView(result, preview);
                    if (!setupCall(LivePublishDiagnostics.Event.PREVIEW_CALL, preview)) return;
                    observation.videoStage(1);
                }
            }
            // A failure while observing capture only disables that diagnostic. It does not end the
            // session.
            if (mediaVideo && observation.captureActive()) try {
                observeCapture(current, media, created, observation);
            } catch (Throwable ignored) {
                observation.stopCapture();
                unobserve(created);
            }
            engine.enableSpeakerphone(true);
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Join happens only after all engine setup succeeded, and polling starts after join is
            // issued.
            join(grant);
            schedulePoll();
        } catch (Throwable error) {
            stop("MEDIA_SDK_UNAVAILABLE", true);
        }
    }

    /**
     * A null state is recorded as -1.
     */
    private static int state(AliRtcEngine.AliRtcPublishState state) {
        return state == null ? -1 : state.getValue();
    }

    /**
     * The result passes through unchanged so the call can sit inside setupCall. Recording is
     * skipped while diagnostics is null.
     */
    private int audioCall(int version, int count, int mode, int result) {
        LivePublishDiagnostics current = diagnostics;
        if (current != null) current.record(LivePublishDiagnostics.Event.AUDIO_CAPTURE_CALL, version, count, mode, result, capture.operation(), mediaGeneration);
        return result;
    }

}
