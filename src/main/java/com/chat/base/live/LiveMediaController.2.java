package com.chat.base.live;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alivc.rtc.AliRtcEngine;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public final class LiveMediaController {
    /**
     * One static release thread is shared by every controller. It is a daemon, so it never keeps
     * the process alive.
     */
    private static final LiveRtcLifecycle RTC = new LiveRtcLifecycle(
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "live-rtc-release");
                thread.setDaemon(true);
                return thread;
            }));

    public interface Presentation {
        void apply(boolean immersive);
    }

    public interface Response {
        void onCallBack(String value);
    }

    private final Activity activity;
    private final WebView web;
    private final BooleanSupplier trusted;
    private final boolean debug;
    private final Presentation presentation;
    private final LiveViewerController viewer;
    final Handler main = new Handler(Looper.getMainLooper());
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    private final Set<String> hostAudioInterruptions = new HashSet<>();
    boolean foreground = true;
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);
    private String preparationId = "";
    private String deviceId = "";
    private String deviceToken = "";
    private LiveRtcLifecycle.Ticket rtcTicket;
    String session;
    private String nativeToken;
    private String origin;
    private AliRtcEngine engine;
    private long generation;
    private boolean muted;
    private boolean closed;
    private boolean captureDiagnosticsRequested;
    private LivePublishDiagnostics diagnostics;
    private boolean previewOnly;
    private Response startCallback;
    boolean captureProtocol;
    private long resumeOperation;
    boolean resumeRequested;
    private boolean cameraCaptured;

    public void request(String json, Response callback) {
        // Every field here is only touched on the main thread, so calls from other threads, such
        // as the WebView bridge, are re-posted there with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> request(json, callback));
            return;
        }
        String action = "";
        boolean presentationAction = false;
        String viewerRequestId = null;
        try {
            // Size is capped at 16384 characters before parsing; a null body is rejected the same
            // way.
            if (json == null || json.length() > 16384) {
                throw new IllegalArgumentException("INVALID_REQUEST");
            }
            JSONObject request = new JSONObject(json);
            action = request.optString("action");
            presentationAction = "presentation".equals(action);
            if (action.startsWith("watch")) {
                viewerRequestId = LiveViewerPolicy.validId(request.optString("viewerId"))
                        ? request.optString("viewerId") : null;
            }
            // A closed controller rejects everything. While in the background, only capturePolicy,
            // mediaStateAck and status get through, under the same error code as an untrusted
            // caller.
            if (closed || (!foreground && !"capturePolicy".equals(action)
                    && !"mediaStateAck".equals(action) && !"status".equals(action))) {
                throw new IllegalStateException("UNTRUSTED_LIVE_ENTRY");
            }
            if (!trusted.getAsBoolean()) {
                throw new IllegalStateException("UNTRUSTED_LIVE_ENTRY");
            }
            // optInt returns 0 for a missing field, so a request without protocolVersion is
            // rejected.
            if (request.optInt("protocolVersion") != 1) {
                throw new IllegalArgumentException("UNSUPPORTED_PROTOCOL");
            }
            if ("capabilities".equals(action)) {
                // Only a JSON boolean true triggers the retry, and only when the controller is
                // fully idle.
                if (Boolean.TRUE.equals(request.opt("viewerRetryInitialization"))
                        && session == null && !previewOnly && "IDLE".equals(RTC.idleState())) {
                    viewer.retryInitialization();
                }
                reply(callback, true, "READY");
            } else if ("presentation".equals(action)) {
                if (presentation == null) {
                    throw new IllegalArgumentException("UNKNOWN_ACTION");
                }
                presentation.apply(LivePresentationPolicy.request(
                        request.opt("immersive"), web.getUrl()));
                replyPresentation(callback, true, "OK");
            } else if (action.startsWith("watch")) {
                viewer.request(request, callback, session != null);
            } else if ("stop".equals(action)) {
                stop("USER_STOP", true);
                reply(callback, true, "STOPPED");
            } else if ("status".equals(action)) {
                reply(callback, true, session == null ? RTC.idleState() : phase());
            } else if ("layout".equals(action)) {
                layout(request.optJSONObject("frame"));
                reply(callback, true, "OK");
            } else if ("stopPreview".equals(action)) {
                if (previewOnly) stop("PREVIEW_STOPPED", false);
                reply(callback, true, "OK");
            } else if ("mediaStateAck".equals(action)) {
                acknowledgeMedia(request, callback);
            } else if ("capturePolicy".equals(action) || "resumeCapture".equals(action)) {
                controlCapture(request, callback, "resumeCapture".equals(action));
            } else if ("preparePreview".equals(action)) {
                preparePreview(request, callback);
            } else if ("mute".equals(action) && engine != null) {
                // Under the capture protocol, the microphone is controlled only through
                // capturePolicy.
                if (captureProtocol) throw new IllegalArgumentException("USE_CAPTURE_POLICY");
                muted = request.optBoolean("muted");
                engine.muteLocalMic(muted, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteOnlyMicAudioMode);
                reply(callback, true, "OK");
            } else if ("switchCamera".equals(action) && engine != null) {
                if (captureProtocol && (!cameraCaptured || placeholder.active()
                        || !cameraPermission() || !authorized())) {
                    throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
                }
                cancelCameraFacingCheck();
                int result = engine.switchCamera();
                rememberCameraDirection();
                if (result == 0) scheduleCameraFacingCheck(null);
                reply(callback, result == 0, result == 0 ? "OK" : "CAPTURE_FAILED");
            } else if ("start".equals(action) || "join".equals(action)) {
                if (session != null) throw new IllegalStateException("LIVE_BUSY");
                String apiOrigin = request.optString("apiOrigin");
                if (!LiveSessionPolicy.sameOrigin(web.getUrl(), apiOrigin, debug)) {
                    throw new IllegalArgumentException("ORIGIN_MISMATCH");
                }
                JSONObject device = request.optJSONObject("ticket");
                if (device == null) device = request.optJSONObject("mediaDevice");
                // deviceToken is preferred, and nativeToken is the fallback; the result must be
                // exactly 43 URL-safe characters.
                String nativeTicket = device == null ? "" : device.optString("deviceToken", device.optString("nativeToken"));
                String requestedSession = request.optString("sessionId");
                if (!nativeTicket.matches("[A-Za-z0-9_-]{43}") || !requestedSession.matches("[a-fA-F0-9-]{36}")) {
                    throw new IllegalArgumentException("INVALID_MEDIA_SESSION");
                }
                viewer.stop("PUBLISHER_START");
                JSONObject initialPolicy = request.optJSONObject("initialCapturePolicy");
                captureProtocol = initialPolicy != null;
                // A deviceId is only allowed together with an initialCapturePolicy.
                if (!device.optString("deviceId").isEmpty() && !captureProtocol) {
                    throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
                }
                if (captureProtocol) {
                    captureVersion(request);
                    if (!device.optString("deviceId").matches("[a-fA-F0-9-]{36}")) {
                        throw new IllegalArgumentException("INVALID_MEDIA_SESSION");
                    }
                    boolean[] values = captureValues(initialPolicy);
                    capture.begin(values[0], values[1],
                            integer(request, "operationGeneration"),
                            integer(device, "revision"),
                            integer(device, "controllerEpoch"));
                }
                // Without the capture protocol, busy audio always blocks the start. With it, busy
                // audio blocks only if the microphone is requested.
                if (audioBusy() && (!captureProtocol || capture.microphone())) {
                    throw new IllegalStateException("AUDIO_IN_USE");
                }
                // A ticket left over from an earlier preview is reused rather than acquired again.
                if (rtcTicket == null) rtcTicket = RTC.acquire();
                previewOnly = false;
                deviceId = device.optString("deviceId");
                // The token is kept as a device token only when a deviceId came with it.
                deviceToken = deviceId.isEmpty() ? "" : nativeTicket;
                origin = LiveSessionPolicy.origin(apiOrigin, debug);
                session = requestedSession;
                nativeToken = nativeTicket;
                generation = policy.begin(requestedSession);
                invalidateFirstStats();
                startCallback = callback;
                captureDiagnosticsRequested = Boolean.TRUE.equals(request.opt("captureDiagnostics"));
                diagnostics = null;
                layout(request.optJSONObject("frame"));
                refresh(true);
            } else {
                throw new IllegalArgumentException("UNKNOWN_ACTION");
            }
        } catch (Exception error) {
            // Failures are answered in the same format the action would have used on success. A
            // watch request with a valid viewerId gets a viewer-style reply, and presentation gets
            // its own reply.
            if (presentationAction) replyPresentation(callback, false, known(error.getMessage()));
            else if (viewerRequestId != null) {
                LiveViewerController.reply(callback, viewerRequestId, false, known(error.getMessage()), "STOPPED");
            } else reply(callback, false, known(error.getMessage()));
        }
    }

    /**
     * Audio counts as busy while any host interruption is recorded, or while the system audio mode
     * is anything but normal, as during a call.
     */
    private boolean audioBusy() {
        if (!hostAudioInterruptions.isEmpty()) return true;
        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.getMode() != AudioManager.MODE_NORMAL;
    }

    private static boolean[] captureValues(JSONObject policy) {
        // instanceof Boolean rejects strings such as "true", which optBoolean alone would coerce.
        if (policy == null || !(policy.opt("microphoneEnabled") instanceof Boolean)
                || !(policy.opt("cameraEnabled") instanceof Boolean)) {
            throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        }
        return new boolean[]{policy.optBoolean("microphoneEnabled"),
                policy.optBoolean("cameraEnabled")};
    }

    private static void captureVersion(JSONObject request) {
        if (integer(request, "captureProtocolVersion") != 1) {
            throw new IllegalArgumentException("UNSUPPORTED_CAPTURE_PROTOCOL");
        }
    }

    /**
     * Accepts only a JSON number that is a whole, finite value from 0 to 2^53-1, the largest
     * integer a double holds exactly. For example, 3.0 gives 3, while 2.5, -1, NaN and "3" all
     * throw INVALID_CAPTURE_POLICY.
     */
    private static long integer(JSONObject object, String field) {
        Object value = object.opt(field);
        if (!(value instanceof Number)) throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0
                || number > 9007199254740991d || Math.floor(number) != number) {
            throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        }
        return ((Number) value).longValue();
    }

    private void acknowledgeMedia(JSONObject request, Response callback) {
        if (!captureProtocol || (session == null && !previewOnly)) {
            throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
        }
        captureVersion(request);
        // Snapshot taken before acknowledging, to detect whether the operation changed.
        long before = capture.operation();
        boolean accepted = capture.acknowledge(integer(request, "operationGeneration"),
                integer(request, "mediaStateRevision"), integer(request, "controllerEpoch"));
        // Per-operation state is reset only when the acknowledgement is accepted and actually
        // moves the operation forward. A repeated acknowledgement of the same operation changes
        // nothing.
        if (accepted && capture.operation() != before) {
            invalidateFirstStats();
            migrateAudioConfirmation(before);
            clearCaptureAudioEvidence();
            rearmCameraFacingCheck(before);
            if (negativeCurrent(generation, capture.operation(), capture.deadline())) {
                observeHealth("INTERRUPTED");
            }
        }
        // A pending resume that was tied to the old operation follows it to the new one.
        if (accepted && resumeRequested && resumeOperation == before) {
            resumeOperation = capture.operation();
        }
        reply(callback, accepted, accepted ? "OK" : "STALE_MEDIA_STATE");
    }

    private void preparePreview(JSONObject request, Response callback) throws Exception {
        // Only one preview or session can exist at a time.
        if (session != null || previewOnly) throw new IllegalStateException("LIVE_BUSY");
        String requestedPreparation = request.optString("preparationId");
        // The preparationId must be 1 to 80 URL-safe characters.
        if (!requestedPreparation.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("INVALID_PREPARATION");
        }
        captureVersion(request);
        long operation = integer(request, "operationGeneration");
        boolean[] values = captureValues(request.optJSONObject("initialCapturePolicy"));
        if (values[0] && audioBusy()) throw new IllegalStateException("AUDIO_IN_USE");
        viewer.stop("PREPARATION_START");
        rtcTicket = RTC.acquire();
        preparationId = requestedPreparation;
        previewOnly = true;
        captureProtocol = true;
        // Preview has no device, so revision and controller epoch start at 0.
        capture.begin(values[0], values[1], operation, 0, 0);
        layout(request.optJSONObject("frame"));
        beginFirstFailure();
        // Preview keeps the engine local only: no audio or video is published.
        audioCall(1, 1, 0,
                (engine = AliRtcEngine.getInstance(activity.getApplicationContext()))
                        .publishLocalAudioStream(false));
        engine.publishLocalVideoStream(false);
        engine.enableLocalVideo(false);
        // Audio capture stays stopped until capture permissions are requested.
        audioCall(1, 3, 0,
                engine.stopAudioCapture());
        startCallback = callback;
        // No reply is sent here; the callback is kept in startCallback for a later answer.
        requestCapturePermissions();
    }

}
