package com.chat.base.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public final class LiveMediaController {
    /**
     * All controllers share one release thread, so engine releases run one at a time. The thread
     * is a daemon, so a queued release never keeps the process alive.
     */
    private static final LiveRtcLifecycle RTC = new LiveRtcLifecycle(Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "live-rtc-release"); t.setDaemon(true); return t; }));

    private final Activity activity;

    private final WebView web;

    private final FrameLayout surface;

    private final BooleanSupplier trusted;

    private final Presentation presentation;

    private final LiveViewerController viewer;

    public interface Response {

        void onCallBack(String json);

    }

    final Handler main = new Handler(Looper.getMainLooper());

    private final ExecutorService network = Executors.newSingleThreadExecutor();

    private final ExecutorService images = Executors.newSingleThreadExecutor();

    private final LiveSessionPolicy policy = new LiveSessionPolicy();

    private final Map<String, View> remoteViews = new LinkedHashMap<>();

    private final Map<String, String> peers = new LinkedHashMap<>();

    private final Map<String, Boolean> remoteVideoViews = new LinkedHashMap<>();

    private final Map<String, View> screenViews = new LinkedHashMap<>();

    private final Set<String> silencedAudioPeers = new HashSet<>();

    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);

    private final Runnable poll = () -> refresh(false);

    private boolean cameraSuspendedForBackground;

    private LiveRtcLifecycle.Ticket rtcTicket;

    private AliRtcEngine engine;

    private LivePublisherFirstFailure firstFailure;

    private LivePublishDiagnostics diagnostics;

    private long placeholderRequestVersion;

    private View localView;

    private Response startCallback;

    private String origin;

    private String nativeToken;

    private JSONObject grant;

    private JSONObject pendingJoin;

    private long expiresAt;

    private String channel = "";

    private String uid = "";

    private String preparationId = "";

    private String deviceId = "";

    private String deviceToken = "";

    private String placeholderAsset = "", pendingPlaceholder = "", placeholderCanvas = "", desiredPlaceholder = "";

    private boolean polling;

    private boolean joined;

    private boolean switching;

    private boolean previewOnly;

    private long generation;

    private long mediaGeneration;

    private boolean closed;

    String session;

    boolean permissionPending;

    boolean resumeRequested;

    boolean backgroundMediaActive;

    boolean captureProtocol;

    private boolean cameraCaptured;

    boolean microphoneCaptured;

    volatile long captureSourceVersion;

    private AliRtcEngine.AliRtcCameraDirection savedCameraDirection;

    private String savedCameraIdentity = "";

    final void stop(String reason, boolean notify) {

        if (firstFailure != null) {

            // User, preview and page-close stops are expected, so only other reasons are recorded
            // as critical first failures.
            if (

                !"USER_STOP".equals(reason)

                    && !"PREVIEW_STOPPED".equals(reason)

                    && !"PAGE_CLOSED".equals(reason)

            ) {

                firstCritical(6, firstReason(reason));

            }

            firstFailure.stop(firstReason(reason));

            firstFailure = null;

            main.removeCallbacks(firstFailureTick);

        }

        cancelCameraFacingCheck();

        // Origin, token, session, engine, ticket and callback are captured before the fields are
        // cleared, because the reply, the STOPPED event, the leave request and the deferred
        // release all need the old values.
        String oldOrigin = origin;

        String oldToken = nativeToken;

        String oldSession = session;

        savedCameraDirection = null;

        savedCameraIdentity = "";

        LiveMicrophoneService.stop(activity.getApplicationContext(), oldSession);

        cameraSuspendedForBackground = false;

        backgroundMediaActive = false;

        AliRtcEngine oldEngine = engine;

        LiveRtcLifecycle.Ticket ticket = rtcTicket;

        Response oldCallback = startCallback;

        captureSourceVersion++;

        invalidateFirstStats();

        placeholder.stop();

        previewOnly = false;

        resumeRequested = false;

        cameraCaptured = false;

        microphoneCaptured = false;

        clearCaptureAudioEvidence();

        policy.stop();

        mediaGeneration++;

        invalidateFirstStats();

        subscriptions.stop();

        if (diagnostics != null) diagnostics.stop();

        main.removeCallbacks(poll);

        polling = false;

        permissionPending = false;

        switching = false;

        joined = false;

        pendingJoin = null;

        expiresAt = 0;

        clearAudioConfirmation();

        engine = null;

        rtcTicket = null;

        startCallback = null;

        session = null;

        nativeToken = null;

        grant = null;

        channel = "";

        uid = "";

        // Camera and microphone are switched off immediately, even though destroying the engine is
        // deferred until the finally block.
        closeLocalSensors(oldEngine);

        try {

            if (localView != null) {

                try {

                    surface.removeView(localView);

                } catch (Throwable ignored) {}

            }

            localView = null;

            for (View v : remoteViews.values()) {

                try {

                    surface.removeView(v);

                } catch (Throwable ignored) {}

            }

            remoteViews.clear();

            remoteVideoViews.clear();

            silencedAudioPeers.clear();

            peers.clear();

            for (View v : screenViews.values()) {

                try {

                    surface.removeView(v);

                } catch (Throwable ignored) {}

            }

            screenViews.clear();

            try {

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } catch (Throwable ignored) {}

            // The session has already been cleared, so this reply reports active as false.
            reply(oldCallback, false, reason);

            // The old session is passed because the session field is already null.
            if (oldSession != null) emit(oldSession, "STOPPED", reason);

            // The leave request is sent only for a session that had a token. It is skipped once
            // the network executor is shut down, where execute would be rejected.
            if (notify && oldToken != null && !network.isShutdown()) {

                // Best-effort leave notification, retried up to three times unless the session was revoked.
                network.execute(() -> {

                    for (int i = 0; i < 3; i++) {

                        try {

                            post(oldOrigin, "leave", oldToken);

                            break;

                        } catch (MediaFailure failure) {

                            if ("MEDIA_SESSION_REVOKED".equals(failure.code)) break;

                        } catch (Exception ignored) {}

                    }

                });

            }

            desiredPlaceholder = "";

            placeholderCanvas = "";

            pendingPlaceholder = "";

            placeholderAsset = "";

            preparationId = "";

            deviceToken = "";

            deviceId = "";

            // Bumping the version makes any in-flight placeholder download drop its result when it
            // reaches the main thread.
            ++placeholderRequestVersion;

            captureProtocol = false;

        } finally {

            // The finally block guarantees the engine release is queued even if view cleanup
            // throws. Release waits until the placeholder frames have stopped, and a null release
            // action is passed when there was no engine, so the ticket is still handed back. The
            // engine is unobserved before it is destroyed.
            placeholder.afterStop(() -> RTC.release(ticket, oldEngine == null ? null : onDestroyed -> {

                unobserve(oldEngine);

                oldEngine.destroy(onDestroyed::run);

            }));

        }

    }

    /**
     * Each call is guarded separately, so one failure does not skip the remaining shutdown steps.
     * A null engine is a no-op.
     */
    private static void closeLocalSensors(AliRtcEngine target) {

        if (target == null) return;

        try {

            target.enableLocalVideo(false);

        } catch (Throwable ignored) {}

        try {

            target.stopPreview();

        } catch (Throwable ignored) {}

        try {

            target.publishLocalVideoStream(false);

        } catch (Throwable ignored) {}

        try {

            target.stopAudioCapture();

        } catch (Throwable ignored) {}

        try {

            target.publishLocalAudioStream(false);

        } catch (Throwable ignored) {}

    }

    private void emit(String state, String code) {

        emit(session, state, code);

    }

    private void emit(String emittedSession, String state, String code) {

        // Events go to the page only while the supplier reports it as trusted. The detail is JSON,
        // so it is inserted directly as a JavaScript object literal.
        if (!trusted.getAsBoolean()) return;

        try {

            JSONObject detail = new JSONObject()

                .put("protocolVersion", 1)

                .put("sessionId", emittedSession)

                .put("state", state)

                .put("phase", bridgePhase(state))

                .put("active", !"STOPPED".equals(state))

                .put("code", code);

            if (captureProtocol) captureReceipt(detail);

            web.evaluateJavascript(

                    "window.dispatchEvent(new CustomEvent('zhongheLiveEvent',{detail:"

                    + detail + "}));",

                    null

                );

        } catch (Exception ignored) {}

    }

    private void reply(Response callback, boolean success, String code) {

        if (callback == null) return;

        try {

            JSONObject result = new JSONObject()

                .put("success", success)

                .put("phase", success && "JOINED".equals(code) ? "JOINED" : bridgePhase(phase()))

                .put("active", session != null)

                .put("protocolVersion", 1)

                .put("artc", true)

                .put("immersiveRoom", presentation != null)

                .put("rtsViewer", viewer.available())

                .put("viewerProtocolVersion", 1)

                .put("viewerUnavailableReason", viewer.unavailableReason())

                .put("code", code);

            JSONObject capabilities = new JSONObject();

            // Each capability flag is reported both at the top level and inside "capabilities".
            for (String feature : new String[] {

                "initialCapturePolicy",

                "cameraControl",

                "placeholderPublisher",

                "screenSubscription",

                "presentationContain",

                "mediaStateRevision",

                "preparationPreview",

                "nativeHealth",

                "backgroundAudioPublishing"

            }) {

                capabilities.put(feature, true);

                result.put(feature, true);

            }

            capabilities.put("minimalSdkReference", viewer.available());

            result.put("minimalSdkReference", viewer.available());

            result.put("capabilities", capabilities);

            captureReceipt(result);

            callback.onCallBack(result.toString());

        } catch (Exception ignored) {}

    }

    private void replyPresentation(Response callback, boolean success, String code) {

        if (callback == null) return;

        try {

            callback.onCallBack(new JSONObject()

                .put("success", success)

                .put("protocolVersion", 1)

                .put("immersiveRoom", presentation != null)

                .put("code", code)

                .toString());

        } catch (Exception ignored) {}

    }

    /**
     * The listed request-level codes are all collapsed into INVALID_REQUEST. Any other code,
     * including null, is returned unchanged.
     */
    private static String known(String code) {

        return !Arrays.asList(

            "UNTRUSTED_LIVE_ENTRY",

            "INVALID_REQUEST",

            "UNSUPPORTED_PROTOCOL",

            "UNKNOWN_ACTION",

            "LIVE_BUSY",

            "MEDIA_RELEASING",

            "MEDIA_RELEASE_FAILED",

            "ORIGIN_MISMATCH",

            "INVALID_MEDIA_SESSION",

            "AUDIO_IN_USE",

            "UNSUPPORTED_CAPTURE_PROTOCOL",

            "INVALID_CAPTURE_POLICY",

            "INVALID_PREPARATION",

            "CAPTURE_NOT_ACTIVE",

            "STALE_CONTROLLER_EPOCH",

            "CAPTURE_STOP_FAILED",

            "CAPTURE_REQUIRES_FOREGROUND",

            "USE_CAPTURE_POLICY"

        ).contains(code) ? "INVALID_REQUEST" : code;

    }

    private void loadPlaceholder(JSONObject statePayload) {

        // Placeholders are handled only under the capture protocol. A missing canvas defaults to
        // PORTRAIT, and any canvas other than PORTRAIT or LANDSCAPE is ignored.
        if (!captureProtocol) return;

        JSONObject state = statePayload.optJSONObject("mediaState");

        String canvas = state == null ? "PORTRAIT" : state.optString("canvas", "PORTRAIT");

        if (!"PORTRAIT".equals(canvas) && !"LANDSCAPE".equals(canvas)) return;

        JSONObject value = statePayload.optJSONObject("placeholder");

        String sha256 = value == null ? "" : value.optString("sha256");

        String url = value == null ? "" : value.optString("url");

        // An empty hash is allowed and means there is no image. Any other hash must be 64
        // lowercase hex characters to match the hex produced below.
        if (!sha256.isEmpty() && !sha256.matches("[a-f0-9]{64}")) return;

        String identity = canvas + ":" + sha256;

        boolean canvasChanged = !canvas.equals(placeholderCanvas);

        // A new canvas or hash invalidates any in-flight download. The frame is reset to a blank
        // one, 1080x1920 for portrait or 1920x1080 for landscape, when the canvas changed or there
        // is no image.
        if (!identity.equals(desiredPlaceholder)) {

            desiredPlaceholder = identity;

            pendingPlaceholder = "";

            placeholderRequestVersion++;

            if (canvasChanged || sha256.isEmpty()) {

                placeholderAsset = "";

                placeholder.image(null, "LANDSCAPE".equals(canvas) ? 1920 : 1080,

                    "LANDSCAPE".equals(canvas) ? 1080 : 1920);

            }

            placeholderCanvas = canvas;

        }

        // No download happens when there is no hash, the asset is already shown or pending, the
        // URL is not https, or the image executor is shut down.
        if (

            sha256.isEmpty()

                || sha256.equals(placeholderAsset)

                || identity.equals(pendingPlaceholder)

                || !url.startsWith("https://")

                || images.isShutdown()

        ) return;

        // The generation, session and version are captured so the main-thread callback can detect
        // that the request is stale.
        long sessionGeneration = generation;

        String sessionId = session;

        pendingPlaceholder = identity;

        long requestVersion = ++placeholderRequestVersion;

        int targetWidth = "LANDSCAPE".equals(canvas) ? 1920 : 1080;

        int targetHeight = "LANDSCAPE".equals(canvas) ? 1080 : 1920;

        images.execute(() -> {

            try {

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                // Redirects are not followed, so the bytes must come from this exact URL.
                connection.setInstanceFollowRedirects(false);

                connection.setConnectTimeout(4_000);

                connection.setReadTimeout(5_000);

                byte[] body;

                try (InputStream input = connection.getInputStream();

                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {

                    byte[] buffer = new byte[8192];

                    int read;

                    while ((read = input.read(buffer)) >= 0) {

                        // The body is capped at 12 MiB (12,582,912 bytes), and the cap is checked
                        // before each chunk is written.
                        if (output.size() + read > 12 * 1024 * 1024)

                            throw new IllegalArgumentException();

                        output.write(buffer, 0, read);

                    }

                    body = output.toByteArray();

                } finally {

                    connection.disconnect();

                }

                // The downloaded image must match the announced SHA-256 before it is decoded.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);

                StringBuilder hex = new StringBuilder();

                for (byte value_ : digest)

                    hex.append(String.format(Locale.ROOT, "%02x", value_ & 0xff));

                // A hash mismatch is thrown and handled like any other download failure.
                if (!sha256.contentEquals(hex)) throw new IllegalArgumentException();

                // The bounds-only decode reads the dimensions without allocating pixels. This lets
                // oversized images be rejected before the real decode.
                BitmapFactory.Options bounds = new BitmapFactory.Options();

                bounds.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(body, 0, body.length, bounds);

                // The pixel cap is 16,000,000, so 4000x4000 passes and 4001x4000 fails. The
                // product is computed as a long so that huge dimensions cannot overflow an int.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0

                    || (long) bounds.outWidth * bounds.outHeight > 16_000_000L)

                    throw new IllegalArgumentException();

                bounds.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, bounds);

                if (bitmap == null) throw new IllegalArgumentException();

                main.post(() -> {

                    try {

                        // The bitmap is applied only if nothing has moved on since the request:
                        // not closed, same generation and session, latest request version, and the
                        // same desired identity.
                        if (closed || !policy.current(sessionGeneration)

                            || !Objects.equals(sessionId, session)

                            || requestVersion != placeholderRequestVersion

                            || !identity.equals(desiredPlaceholder)) return;

                        placeholder.image(bitmap, targetWidth, targetHeight);

                        placeholderAsset = sha256;

                        pendingPlaceholder = "";

                    } finally {

                        // The bitmap is recycled whether or not it was applied, so
                        // placeholder.image may use it only for the duration of the call.
                        bitmap.recycle();

                    }

                });

                return;

            } catch (Exception ignored) {}

            // On any failure the pending mark is cleared, so a later state with the same identity
            // can retry. This only happens if the request is still current.
            main.post(() -> {

                if (!policy.current(sessionGeneration)

                    || requestVersion != placeholderRequestVersion

                    || !identity.equals(desiredPlaceholder)) return;

                pendingPlaceholder = "";

            });

        });

    }

    /**
     * The code lets callers tell outcomes apart, for example the leave retry loop stops on
     * MEDIA_SESSION_REVOKED.
     */
    private static final class MediaFailure extends Exception {

        final String code;

        MediaFailure(String code) {

            this.code = code;

        }

    }

    private static JSONObject devicePost(

        String origin,

        String path,

        String deviceToken,

        String code,

        JSONObject extra

    ) throws Exception {

        return devicePost(origin, path, deviceToken, code, extra, null);

    }

}
