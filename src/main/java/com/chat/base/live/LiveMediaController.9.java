package com.chat.base.live;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alivc.rtc.AliRtcEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.IntConsumer;
import org.json.JSONObject;

public final class LiveMediaController {
    private boolean cameraCaptured;
    private long cameraFacingSerial;
    volatile long captureSourceVersion;
    private boolean closed;
    private AliRtcEngine engine;
    private long generation;
    private long mediaGeneration;
    private boolean previewOnly;
    boolean resumeRequested;
    private AliRtcEngine.AliRtcCameraDirection savedCameraDirection;
    String session;
    private boolean switching;
    final Handler main = new Handler(Looper.getMainLooper());
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    boolean foreground = true;
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);
    private String savedCameraIdentity = "";

    public interface Presentation {
        void apply(boolean muted);
    }

    public interface Response {
        void onCallBack(String publishContextId);
    }
    private static final class MediaFailure extends Exception {
        final String code;

        MediaFailure(String code) {
            this.code = code;
        }
    }

    private static JSONObject devicePost(String baseUrl, String deviceId, String authority, String nativeToken,
            JSONObject body, IntConsumer observer) throws Exception {
        // The device id and token are checked before they go into the URL path and header. The id
        // must be 1 to 80 characters and the token exactly 43, both drawn from letters, digits,
        // '_' and '-'. Any mismatch is reported as a revoked session with no request sent.
        if (!deviceId.matches("[A-Za-z0-9_-]{1,80}") || !nativeToken.matches("[A-Za-z0-9_-]{43}")) throw new MediaFailure("MEDIA_SESSION_REVOKED");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/media/devices/" + deviceId + "/" + authority).openConnection();
        // Redirects are not followed. A 3xx status falls through to NETWORK_UNAVAILABLE.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(5_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Media-Device-Token", nativeToken);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            if (observer != null) {
                // The observer sees every status, including failures, before it is mapped. Its
                // exceptions are swallowed so they cannot change the outcome.
                try { observer.accept(status); } catch (RuntimeException ignored) {}
            }
            if (status == 401 || status == 403 || status == 410) throw new MediaFailure("MEDIA_SESSION_REVOKED");
            // A 409 maps to a specific failure only for the two codes conflictCode recognises. Any
            // other 409 becomes NETWORK_UNAVAILABLE.
            if (status == 409) {
                String cause = conflictCode(connection.getErrorStream());
                if (cause != null) throw new MediaFailure(cause);
            }
            if (status < 200 || status >= 300) throw new MediaFailure("NETWORK_UNAVAILABLE");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The size is checked before writing, so the buffer never exceeds 32 KiB. An
                    // oversized body is treated as an invalid grant.
                    if (response.size() + read > 32_768) throw new MediaFailure("INVALID_MEDIA_GRANT");
                    response.write(buffer, 0, read);
                }
                return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null on a missing stream, a body over 32 KiB, unparsable JSON or an unknown code.
     * The stream is closed in every case.
     */
    private static String conflictCode(InputStream input) {
        if (input == null) return null;
        try (InputStream stream = input; ByteArrayOutputStream response = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2_048];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                if (response.size() + read > 32_768) return null;
                response.write(buffer, 0, read);
            }
            JSONObject body = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            Object code = body.opt("code");
            if ("MEDIA_GENERATION_STALE".equals(code)) return "MEDIA_GENERATION_STALE";
            return "MEDIA_HEALTH_STALE".equals(code) ? "MEDIA_HEALTH_STALE" : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject post(String baseUrl, String authority, String nativeToken) throws Exception {
        return post(baseUrl, authority, nativeToken, null);
    }

    private static JSONObject post(String baseUrl, String authority, String nativeToken, IntConsumer observer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/native/media/" + authority).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(5_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        byte[] bytes = new JSONObject()
                .put("nativeToken", nativeToken)
                .toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            if (observer != null) {
                try { observer.accept(status); } catch (RuntimeException ignored) {}
            }
            if (status == 401 || status == 403 || status == 410) throw new MediaFailure("MEDIA_SESSION_REVOKED");
            if (status < 200 || status >= 300) throw new MediaFailure("NETWORK_UNAVAILABLE");
            // The leave response body is never read. Success returns an empty object.
            if ("leave".equals(authority)) return new JSONObject();
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // This endpoint caps the response at 16 KiB, half the device endpoint's limit.
                    if (response.size() + read > 16_384) throw new MediaFailure("INVALID_MEDIA_GRANT");
                    response.write(buffer, 0, read);
                }
                return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private final class CameraFacingAttempt {
        final AliRtcEngine target = engine;
        final AliRtcEngine.AliRtcCameraDirection requested;
        final String identity = cameraIdentity();
        final long owner = generation;
        final long media = mediaGeneration;
        final long source = captureSourceVersion;
        final long deadline = SystemClock.elapsedRealtime() + 2_000L;
        boolean corrected;
        int attempts;

        CameraFacingAttempt(AliRtcEngine.AliRtcCameraDirection requested) { this.requested = requested; }

        /**
         * Both limits apply. With the 250 ms repost, 8 runs span about 1.75 s, so the count and
         * the 2 s deadline end at similar times.
         */
        boolean withinDeadline() { return SystemClock.elapsedRealtime() < deadline && attempts < 8; }
    }
    // Polls the camera direction after a switch and corrects it once if it does not match the request.
    private final class CameraFacingCheck implements Runnable {
        /**
         * The serial is captured at construction, so any change to cameraFacingSerial makes every
         * outstanding check stale.
         */
        final CameraFacingAttempt attempt; final long operation; final long serial = cameraFacingSerial;
        CameraFacingCheck(CameraFacingAttempt attempt, long operation) { this.attempt = attempt; this.operation = operation; }

        /**
         * Every snapshot taken by the attempt must still match. An empty camera identity never
         * counts as current.
         */
        boolean contextCurrent() {
            return serial == cameraFacingSerial
                    && engine == attempt.target
                    && generation == attempt.owner
                    && mediaGeneration == attempt.media
                    && captureSourceVersion == attempt.source
                    && attempt.identity.equals(cameraIdentity()) && !attempt.identity.isEmpty()
                    && !closed && !switching && foreground
                    && authorized() && cameraPermission() && cameraCaptured
                    && capture.camera() && !placeholder.active() && (!capture.interrupted() || resumeRequested)
                    && (session == null ? previewOnly : policy.current(attempt.owner));
        }
        /**
         * A check also goes stale when the capture operation changes, even if the rest of the
         * context is unchanged.
         */
        boolean current() { return contextCurrent() && capture.operation() == operation; }

        @Override public void run() {
            if (!current()) return;
            // The deadline is tested before the attempt is counted, so the eighth run is the last
            // one that polls.
            if (!attempt.withinDeadline()) { finishUnconfirmed(); return; }
            attempt.attempts++;
            try {
                // A camera that is off still uses up an attempt and is polled again.
                if (!attempt.target.isCameraOn()) {
                    facingRecord(3, attempt.requested, null, 0, 14);
                    again();
                    return;
                }
                AliRtcEngine.AliRtcCameraDirection observed = attempt.target
                        .getCurrentCameraDirection();
                // Checked again after the engine call, so an observation is not recorded or acted
                // on once the context has moved on.
                if (!current()) return;
                facingRecord(attempt.corrected ? 5 : 3, attempt.requested, observed, 0,
                        validCameraDirection(observed) ? 0 : 11);
                if (!validCameraDirection(observed)) {
                    again();
                    return;
                }
                // With no valid requested direction, any valid observed direction is accepted and
                // saved.
                if (!validCameraDirection(attempt.requested)
                        || observed == attempt.requested) {
                    savedCameraDirection = observed;
                    savedCameraIdentity = attempt.identity;
                    cancelCameraFacingCheck();
                    return;
                }
                // Only one corrective switchCamera is issued per attempt. Later runs only poll for
                // the result.
                if (!attempt.corrected) {
                    attempt.corrected = true;
                    int result = attempt.target.switchCamera();
                    facingRecord(4, attempt.requested, observed, result, 0);
                    if (!current()) return;
                    if (result != 0) { stop("CAPTURE_FAILED", true); return; }
                }
                again();
            } catch (RuntimeException ignored) {
                // Engine exceptions stop capture only while this check is still current. A stale
                // check drops them silently.
                if (current()) {
                    facingRecord(5, attempt.requested, null, -1, 0);
                    stop("CAPTURE_FAILED", true);
                }
            }
        }

        private void again() {
            // Reposts this same runnable. Once the deadline or attempt limit is reached, the check
            // ends unconfirmed instead.
            if (current() && attempt.withinDeadline()) main.postDelayed(this, 250);
            else if (current()) finishUnconfirmed();
        }

        private void finishUnconfirmed() {
            facingRecord(5, attempt.requested, null, 0, 15);
            cancelCameraFacingCheck();
        }
    }

}
