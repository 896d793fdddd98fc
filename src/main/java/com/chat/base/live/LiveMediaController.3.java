package com.chat.base.live;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public final class LiveMediaController {
    public interface Response { void onCallBack(String json); }

    private final Activity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout surface;
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);
    private final Set<String> hostAudioInterruptions = new HashSet<>();
    private AliRtcEngine engine;
    private LivePublishDiagnostics diagnostics;
    private View localView;
    private JSONObject grant;
    String session;
    private String channel = "";
    private String preparationId = "";
    boolean captureApplied;
    private boolean appliedMicrophone;
    private boolean appliedCamera;
    private boolean appliedVideoPublishing;
    private AliRtcEngine.AliRtcCameraDirection savedCameraDirection;
    private String savedCameraIdentity = "";
    private boolean switching;
    private boolean cameraCaptured;
    private boolean cameraDrainPending;
    private boolean cameraSuspendedForBackground;
    private boolean joined;
    private int firstPreviewBound;
    private boolean previewOnly;
    boolean permissionPending;
    private boolean permissionNeedsForeground;
    private Response startCallback;
    private long firstCaptureFps = -1L;
    private long firstEncodeFps = -1L;
    private long firstSendFps = -1L;
    long firstAudioStatsAt;
    long firstVideoStatsAt;
    long firstAudioBitrate = -1L;
    long firstAudioPackets = -1L;
    long firstVideoBytes = -1L;
    private long healthAt;
    private long lastHealthSent;
    private long generation;

    boolean foreground = true;
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    final LivePublishReadiness readiness = new LivePublishReadiness();
    private long permissionOperation;
    boolean microphoneCaptured;
    boolean backgroundMediaActive;
    private boolean closed;
    long audioConfirmationOperation = -1L;
    private long audioConfirmationDeadline;
    private long audioConfirmationSource;
    private long audioConfirmationMedia;
    private long audioConfirmationOwner;
    boolean resumeRequested;
    private long resumeOperation;
    private long mediaGeneration;
    long audioEvidenceAt;
    long videoEvidenceAt;
    boolean audioPublishBanned;
    volatile long captureSourceVersion;
    boolean captureProtocol;

    private void controlCapture(JSONObject parameters, Response response, boolean resume)
        throws Exception {
        if (!captureProtocol || (session == null && !previewOnly)) {
            throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
        }
        captureVersion(parameters);
        boolean[] policy = captureValues(parameters.optJSONObject("capturePolicy"));
        long operation = integer(parameters, "operationGeneration");
        long revision = parameters.has("mediaStateRevision")
            ? integer(parameters, "mediaStateRevision") : capture.revision();
        long epoch = parameters.has("controllerEpoch")
            ? integer(parameters, "controllerEpoch") : capture.epoch();
        if (epoch != capture.epoch())
            throw new IllegalStateException("STALE_CONTROLLER_EPOCH");
        if (resume && !hostAudioInterruptions.isEmpty())
            throw new IllegalStateException("AUDIO_IN_USE");
        // In the background a command may keep or drop capture, but not newly request a microphone
        // or camera the current policy lacks.
        if (!foreground && ((policy[0] && !capture.microphone())
            || (policy[1] && !capture.camera())))
            throw new IllegalStateException("CAPTURE_REQUIRES_FOREGROUND");
        cancelCameraFacingCheck();
        if (diagnostics != null) diagnostics.controlWindow();
        // Bumping the version makes stale any pending camera drain callback and any audio
        // confirmation recorded against the old source.
        captureSourceVersion++;
        invalidateFirstStats();
        // These stops run before capture.command checks revision and epoch. A command later
        // rejected as stale has still released the microphone or camera it excludes.
        if (!policy[0] && engine != null && microphoneCaptured) {
            int publish = audioCall(2, 1, 0, engine.publishLocalAudioStream(false));
            int stop = audioCall(2, 3, 0, engine.stopAudioCapture());
            // Cleared even when the calls failed, since the session is stopped right after.
            microphoneCaptured = false;
            if (publish != 0 || stop != 0) {
                stop("CAPTURE_STOP_FAILED", true);
                throw new IllegalStateException("CAPTURE_STOP_FAILED");
            }
        }
        if (!policy[1] && engine != null && cameraCaptured) {
            rememberCameraDirection();
            int disable = engine.enableLocalVideo(false);
            engine.stopPreview();
            cameraCaptured = false;
            if (disable != 0) {
                stop("CAPTURE_STOP_FAILED", true);
                throw new IllegalStateException("CAPTURE_STOP_FAILED");
            }
        }
        long was = capture.operation();
        boolean applied = capture.command(policy[0], policy[1], operation,
            revision, epoch);
        // A new operation number discards first-stats and audio evidence gathered under the old
        // one.
        if (capture.operation() != was) {
            invalidateFirstStats();
            clearCaptureAudioEvidence();
        }
        if (!applied) {
            // After a stale rejection, reapply the stored policy so the engine matches it again
            // after the stops above. This is skipped while interrupted.
            if (!capture.interrupted()) applyCapture(false);
            reply(response, false, "STALE_MEDIA_STATE");
            return;
        }
        if (resume) {
            // Resuming requires the foreground and acceptance of the current time by
            // capture.resume. resumeOperation records which operation asked for recovery.
            if (!foreground || !capture.resume(System.currentTimeMillis())) {
                reply(response, false, "RECOVERY_EXPIRED");
                return;
            }
            resumeRequested = true;
            resumeOperation = capture.operation();
        }
        if (capture.interrupted() && !resume) {
            reply(response, true, "INTERRUPTED");
            return;
        }
        if (!foreground) {
            applyCapture(false);
            reply(response, true, backgroundMediaActive
                ? "OK" : "INTERRUPTED");
            return;
        }
        requestCapturePermissions();
        // PROCESSING means a permission prompt is still outstanding.
        reply(response, true, permissionPending ? "PROCESSING" : "OK");
    }

    /**
     * In the background the request is deferred via permissionNeedsForeground rather than
     * prompting.
     */
    private void requestCapturePermissions() {
        if (!foreground) {
            permissionNeedsForeground = true;
            return;
        }
        List<String> missing = new ArrayList<>();
        if (capture.microphone()) missing.add(Manifest.permission.RECORD_AUDIO);
        if (capture.camera()) missing.add(Manifest.permission.CAMERA);
        missing.removeIf(value -> activity.checkSelfPermission(value)
            == PackageManager.PERMISSION_GRANTED);
        if (!missing.isEmpty()) {
            // Only one prompt is issued at a time. permissionOperation records the operation it
            // was issued for.
            if (!permissionPending) {
                permissionPending = true;
                permissionOperation = capture.operation();
                activity.requestPermissions(missing.toArray(new String[0]), 4317);
            }
            return;
        }
        // This is the first join after permissions: a session and grant exist, but no channel is
        // joined yet. Any other case applies capture directly.
        if (session != null && !joined && grant != null && channel.isEmpty()) initialize();
        else {
            applyCapture(resumeRequested);
            if (previewOnly) {
                reply(startCallback, true, "OK");
                startCallback = null;
            }
        }
    }

    private void applyCapture(boolean allowRecovery) {
        if (engine == null || !captureProtocol) return;
        if (!authorized()) {
            stop("ACCOUNT_OR_PAGE_CHANGED", true);
            return;
        }
        // Background capture needs backgroundMediaActive and a ready microphone service for this
        // session. An interruption blocks capture unless recovery is allowed. The camera
        // additionally always needs the foreground.
        boolean canCapture = (foreground || (backgroundMediaActive
            && LiveMicrophoneService.ready(session))) && (!capture.interrupted() || allowRecovery);
        boolean enableMicrophone = canCapture && capture.microphone();
        boolean enableCamera = canCapture && foreground && capture.camera();
        // Video publishing does not depend on the camera. With the camera off, placeholder frames
        // keep the video track published.
        boolean publishVideo = !previewOnly && canCapture;
        boolean audioChanged = !captureApplied || enableMicrophone != appliedMicrophone;
        boolean videoChanged = !captureApplied || enableCamera != appliedCamera
            || publishVideo != appliedVideoPublishing || cameraDrainPending;
        // Confirmation is armed only when an already applied state turns the microphone on. The
        // first apply, where captureApplied is false, never arms it.
        boolean confirmAudio = captureApplied && !appliedMicrophone
            && enableMicrophone && audioChanged;
        // A video change takes a new source version. Callbacks scheduled by an earlier apply then
        // see a mismatch and return.
        long cameraVersion = captureSourceVersion;
        if (videoChanged) cameraVersion = ++captureSourceVersion;
        if (videoChanged) {
            invalidateFirstStats();
            cancelCameraFacingCheck();
        }
        if (enableMicrophone && !previewOnly && foreground) {
            LiveMicrophoneService.start(activity.getApplicationContext(), session);
        }
        // Marks a camera that policy wants but that cannot run while in the background.
        cameraSuspendedForBackground = !foreground && backgroundMediaActive && capture.camera();
        readiness.requirements(enableMicrophone, !previewOnly, enableCamera);
        if (audioChanged || videoChanged) clearCaptureAudioEvidence();
        if (audioChanged) clearAudioConfirmation();
        if (videoChanged) {
            videoEvidenceAt = 0L;
            firstVideoBytes = -1L;
            firstSendFps = firstEncodeFps = firstCaptureFps = -1L;
            firstVideoStatsAt = 0L;
        }
        if (audioChanged || videoChanged) {
            firstAudioPackets = firstAudioBitrate = -1L;
            firstAudioStatsAt = 0L;
        }
        lastHealthSent = 0L;
        int audioPublish = 0;
        int audioCapture = 0;
        if (audioChanged) {
            audioPublish = audioCall(3, 1, !previewOnly && enableMicrophone ? 1 : 0,
                engine.publishLocalAudioStream(!previewOnly && enableMicrophone));
            audioCapture = enableMicrophone ? audioCall(3, 2, 1, engine.startAudioCapture())
                : audioCall(3, 3, 0, engine.stopAudioCapture());
            // Counts as captured only when both the publish and capture calls return 0.
            microphoneCaptured = enableMicrophone && audioPublish == 0 && audioCapture == 0;
        }
        // On audio failure the applied flags are left untouched, so the next apply still sees the
        // old state as different.
        if (audioPublish != 0 || audioCapture != 0) {
            stop("CAPTURE_FAILED", true);
            return;
        }
        captureApplied = true;
        appliedMicrophone = enableMicrophone;
        appliedCamera = enableCamera;
        appliedVideoPublishing = publishVideo;
        // The confirmation window is 5_000 ms of elapsedRealtime. Owner, media and source are
        // snapshotted so that audioConfirmationCurrent fails once any of them changes.
        if (confirmAudio && !previewOnly && !audioPublishBanned
            && microphoneCaptured && audioPermission()) {
            audioConfirmationOperation = capture.operation();
            audioConfirmationOwner = generation;
            audioConfirmationMedia = mediaGeneration;
            audioConfirmationSource = captureSourceVersion;
            audioConfirmationDeadline = SystemClock.elapsedRealtime() + 5_000L;
            readiness.audioConfirmation(true);
        }
        if (!videoChanged) {
            finishCapture(enableMicrophone, enableCamera);
            return;
        }
        if (!enableCamera) {
            rememberCameraDirection();
            int disable = engine.enableLocalVideo(false);
            engine.stopPreview();
            firstPreviewBound = 0;
            cameraCaptured = false;
            if (disable != 0 || (!enableMicrophone && audioCapture != 0)) {
                stop("CAPTURE_STOP_FAILED", true);
                return;
            }
            // With the camera off but publishing on, placeholder frames stand in for it. A
            // placeholder failure marks health, emits FAILED and interrupts.
            if (!previewOnly && canCapture) {
                if (engine.publishLocalVideoStream(true) != 0) {
                    stop("CAPTURE_FAILED", true);
                    return;
                }
                if (!placeholder.active()) placeholder.start(engine, result -> {
                    if (result != 0) {
                        healthAt = System.currentTimeMillis();
                        emit("FAILED", "PLACEHOLDER_FRAME_FAILED");
                        interrupted("PLACEHOLDER_FRAME_FAILED");
                    }
                });
            } else {
                placeholder.stop();
                engine.publishLocalVideoStream(false);
            }
        } else {
            // Opening the camera waits until the placeholder frames have stopped. cameraCaptured
            // stays false until then. The posted callback gives up if the engine was replaced or
            // captureSourceVersion moved on, because a later apply then owns the camera. Its other
            // checks are repeated because foreground, policy and permission may have changed while
            // it waited.
            if (placeholder.active() || cameraDrainPending) {
                AliRtcEngine owner = engine;
                long source = cameraVersion;
                cameraDrainPending = true;
                cameraCaptured = false;
                // Open the camera only after the placeholder frames have drained.
                placeholder.afterStop(() -> main.post(() -> {
                    if (engine != owner || captureSourceVersion != source) return;
                    cameraDrainPending = false;
                    if (closed || !foreground || !capture.camera()
                        || capture.interrupted() && !resumeRequested) return;
                    if (!authorized() || activity.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                        stop("PERMISSION_DENIED", true);
                        return;
                    }
                    openInternalCamera();
                    finishCapture(enableMicrophone, true);
                }));
                return;
            }
            placeholder.stop();
            openInternalCamera();
        }
        finishCapture(enableMicrophone, enableCamera);
    }

    final boolean audioPermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void clearCaptureAudioEvidence() {
        audioEvidenceAt = 0L;
        readiness.resetAudioSamples();
    }

    final void clearAudioConfirmation() {
        audioConfirmationOperation = -1L;
        audioConfirmationDeadline = 0L;
        audioConfirmationSource = 0L;
        audioConfirmationMedia = 0L;
        audioConfirmationOwner = 0L;
        readiness.audioConfirmation(false);
    }

    /**
     * A confirmation counts only before its deadline, while the generations it recorded still
     * match and capture is still live, permitted and not banned.
     */
    final boolean audioConfirmationCurrent() {
        return audioConfirmationDeadline > SystemClock.elapsedRealtime()
            && audioConfirmationOwner == generation
            && audioConfirmationMedia == mediaGeneration
            && audioConfirmationSource == captureSourceVersion
            && policy.current(audioConfirmationOwner) && !closed && engine != null
            && authorized() && captureApplied && appliedMicrophone && capture.microphone()
            && microphoneCaptured && !capture.interrupted() && !permissionPending
            && audioPermission() && !audioPublishBanned;
    }

    /**
     * Acts only on the confirmation tied to the given operation. A still-current one is moved to
     * the controller's present operation; any other is cleared.
     */
    private void migrateAudioConfirmation(long operation) {
        if (audioConfirmationOperation != operation) return;
        if (!audioConfirmationCurrent()) {
            clearAudioConfirmation();
            return;
        }
        audioConfirmationOperation = capture.operation();
    }

    /**
     * Switches from the external source back to the internal camera, then restores the saved
     * facing before the camera is enabled.
     */
    private void openInternalCamera() {
        try {
            engine.setExternalVideoSource(false, false,
                AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill);
            facingRecord(6, rememberedCameraDirection(), null, 0, 0);
        } catch (RuntimeException error) {
            facingRecord(6, null, null, -1, 0);
            stop("CAPTURE_FAILED", true);
            return;
        }
        // Read before restoring, so the facing check compares against what was requested.
        AliRtcEngine.AliRtcCameraDirection direction = rememberedCameraDirection();
        if (restoreCameraDirection() != 0) {
            stop("CAPTURE_FAILED", true);
            return;
        }
        int local = engine.enableLocalVideo(true);
        if (local != 0) {
            stop("CAPTURE_FAILED", true);
            return;
        }
        // An existing TextureView is reused; any other view is replaced with a new render
        // TextureView.
        if (!(localView instanceof TextureView)) {
            if (localView != null) surface.removeView(localView);
            localView = engine.createRenderTextureView(activity);
            surface.addView(localView);
        }
        int configure = engine.setLocalViewConfig(canvas(localView),
            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        int capture = engine.enableVideoCapture(true);
        int publish = engine.publishLocalVideoStream(!previewOnly);
        int preview = engine.startPreview();
        // Captured only if capture, publish and preview all return 0. A configure failure is
        // reported separately and does not clear it.
        cameraCaptured = capture == 0 && publish == 0 && preview == 0;
        if (preview == 0) {
            if (diagnostics != null) diagnostics.videoStage(1);
        }
        observeFirstView(configure, preview);
        if (configure != 0) firstCritical(8, configure);
        if (cameraCaptured) scheduleCameraFacingCheck(direction);
    }

    private boolean cameraPermission() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scopes a saved facing, for example "s1:3" for session "s1" at generation 3, or
     * "preview:<id>" while preparing. An empty identity means nothing can be remembered.
     */
    private String cameraIdentity() {
        if (session != null) return session + ":" + generation;
        if (previewOnly && !preparationId.isEmpty()) return "preview:" + preparationId;
        return "";
    }

    private void rememberCameraDirection() {
        String identity = cameraIdentity();
        // Nonzero reasons record why the engine was not queried. The engine is read only while the
        // camera is live and this state is current.
        int reason = identity.isEmpty() ? 1 : engine == null ? 2 : closed ? 3 : switching ? 4
            : !foreground ? 5 : !authorized() ? 6 : !cameraPermission() ? 7
            : !cameraCaptured ? 8 : placeholder.active() ? 9
            : session != null && !policy.current(generation) ? 10 : 0;
        if (reason != 0) {
            facingRecord(1, savedCameraDirection, null, 0, reason);
            return;
        }
        AliRtcEngine.AliRtcCameraDirection direction = engine.getCurrentCameraDirection();
        facingRecord(1, savedCameraDirection, direction, 0,
            validCameraDirection(direction) ? 0 : 11);
        // Only rear or front is stored. Any other value keeps the previous saved facing.
        if (direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR
            || direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT) {
            savedCameraDirection = direction;
            savedCameraIdentity = identity;
        }
    }

    private AliRtcEngine.AliRtcCameraDirection rememberedCameraDirection() {
        // A saved facing from another session, generation or preview is dropped, and null is
        // returned.
        if (!savedCameraIdentity.equals(cameraIdentity())) {
            savedCameraDirection = null;
            savedCameraIdentity = "";
        }
        return savedCameraDirection;
    }

    /**
     * Returns 0 when nothing is saved and -1 when the current state forbids the change. Otherwise
     * it returns the engine's result.
     */
    private int restoreCameraDirection() {
        AliRtcEngine.AliRtcCameraDirection saved = rememberedCameraDirection();
        if (saved == null) return 0;
        if (engine == null || closed || switching || !foreground || !authorized()
            || !cameraPermission() || session != null && !policy.current(generation)) {
            return -1;
        }
        AliRtcEngine.AliEngineCameraCapturerConfiguration config =
            new AliRtcEngine.AliEngineCameraCapturerConfiguration();
        config.preference = AliRtcEngine.AliRtcCaptureOutputPreference
            .ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE;
        config.fps = 25;
        config.cameraDirection = saved;
        int result = engine.setCameraCapturerConfiguration(config);
        facingRecord(2, saved, null, result, 0);
        return result;
    }

    private static boolean validCameraDirection(AliRtcEngine.AliRtcCameraDirection direction) {
        return direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR
            || direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT;
    }

    /**
     * Maps rear to 1 and front to 2. Every other value, including null, maps to 0.
     */
    private static int cameraDirectionNumber(AliRtcEngine.AliRtcCameraDirection direction) {
        return direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR ? 1
            : direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT ? 2 : 0;
    }

}
