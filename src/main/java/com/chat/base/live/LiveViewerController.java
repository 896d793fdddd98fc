/*
 * Runs one watch for the page at a time. request() checks a watch call and records the viewer,
 * session, endpoint, mint origin and token. refresh() then fetches a playback grant on the network
 * thread and posts the outcome back to the main thread. authorized() checks the grant, starts a
 * MediaPlayer on a TextureView inside surface, and schedules the next refresh, while failures
 * either reschedule or end the watch. Every callback carries the generation from policy.begin and
 * is dropped once policy.current rejects it, so late replies from an earlier watch never touch the
 * current one.
 */
package com.chat.base.live;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/**
 * Watching a live session (the page's watch* requests). A playback grant is fetched from the
 * session's mint origin, {@code POST <mint>/api/sessions/<id>/playback} with the viewer token, and
 * renewed before it runs out; the grant's URL plays in a MediaPlayer on a TextureView over the page.
 * LiveViewerPolicy holds the viewer's state, deadline and retries.
 */
final class LiveViewerController {
    private final Activity activity;
    private final WebView web;
    private final FrameLayout surface;
    private final BooleanSupplier trusted;
    /**
     * Player, view, field and policy work all run on the main looper; network results are posted
     * here before they touch anything.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread runs grant fetches one after another and never keeps the process
     * alive.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "live-viewer");
        thread.setDaemon(true);
        return thread;
    });
    private final LiveViewerPolicy policy = new LiveViewerPolicy();
    /**
     * Null means a MediaPlayer could be made; otherwise it holds the code that refuses watch
     * requests.
     */
    private String unavailable = "PLAYER_UNAVAILABLE";
    /**
     * Set by an accepted watch; a null viewerId means nothing is being watched, which end() and
     * emit() both check.
     */
    private String viewerId, sessionId, endpoint, mint, token;
    private long generation;
    private MediaPlayer player;
    private TextureView view;

    LiveViewerController(Activity activity, WebView web, FrameLayout surface, BooleanSupplier trusted) {
        this.activity = activity;
        this.web = web;
        this.surface = surface;
        this.trusted = trusted;
        retryInitialization();
    }

    /** Checks again that a player can be made. */
    void retryInitialization() {
        try {
            // Making and at once releasing a player tests that the platform can build one; any
            // Throwable, errors included, marks the controller unavailable.
            new MediaPlayer().release();
            unavailable = null;
        } catch (Throwable error) {
            unavailable = "PLAYER_UNAVAILABLE";
        }
    }

    boolean available() { return unavailable == null; }

    String unavailableReason() { return unavailable; }

    /**
     * A null callback, or a failure building the JSON, sends nothing.
     */
    static void reply(LiveMediaController.Response callback, String viewerId, boolean success, String code, String state) {
        if (callback == null) return;
        try {
            callback.onCallBack(new JSONObject().put("success", success).put("viewerProtocolVersion", 1)
                    .put("viewerId", viewerId).put("code", code).put("state", state).toString());
        } catch (Exception ignored) {}
    }

    /**
     * Checks run in this order, so an unavailable player is reported before LIVE_BUSY, and a watch
     * call changes no state until every check has passed.
     */
    void request(JSONObject request, LiveMediaController.Response callback, boolean publisherActive) {
        String action = request.optString("action");
        String id = request.optString("viewerId");
        if ("watchStatus".equals(action)) {
            // An unknown or old viewerId reads IDLE instead of the current viewer's state.
            reply(callback, id, true, "OK", policy.matches(id) ? policy.state() : "IDLE");
        } else if ("watchStop".equals(action)) {
            boolean known = policy.matches(id);
            // Only the current viewer can stop. For example, watchStop with an old id replies
            // success false and INVALID_VIEWER, and the running watch keeps going.
            if (known) end("USER_STOP");
            reply(callback, id, known, known ? "STOPPED" : "INVALID_VIEWER", "STOPPED");
        } else if (!"watch".equals(action)) {
            reply(callback, id, false, "UNKNOWN_ACTION", "STOPPED");
        } else if (!available()) {
            reply(callback, id, false, unavailable, "STOPPED");
        } else if (publisherActive) {
            reply(callback, id, false, "LIVE_BUSY", "STOPPED");
        } else {
            String session = request.optString("sessionId");
            String address = LiveViewerPolicy.endpoint(web.getUrl(), request.optString("mintOrigin"), session,
                    request.optString("viewerToken"));
            // A null address refuses the watch before any field changes.
            if (address == null) {
                reply(callback, id, false, "ORIGIN_MISMATCH", "STOPPED");
                return;
            }
            try {
                // begin may refuse with a RuntimeException whose message is passed to the page as
                // the code; the fields below are not yet overwritten when that happens.
                generation = policy.begin(id, session, System.currentTimeMillis());
            } catch (RuntimeException error) {
                reply(callback, id, false, error.getMessage(), "STOPPED");
                return;
            }
            viewerId = id;
            sessionId = session;
            endpoint = address;
            mint = LiveSessionPolicy.origin(request.optString("mintOrigin"), false);
            token = request.optString("viewerToken");
            // The page is answered before the first fetch starts; the grant's outcome arrives
            // later as events.
            reply(callback, id, true, "OK", policy.state());
            refresh(generation);
        }
    }

    private void refresh(long gen) {
        long now = System.currentTimeMillis();
        if (!policy.current(gen)) return;
        if (policy.expired(now)) {
            end("AUTHORIZATION_EXPIRED");
            return;
        }
        if (!policy.beginRefresh()) return;
        // These are copied to locals so the background task uses this watch's endpoint and token
        // even if a later watch replaces the fields.
        String address = endpoint, secret = token;
        // Clamped to at least 1 ms because HttpURLConnection reads a timeout of 0 as no timeout.
        int budget = Math.max(1, policy.requestBudget(now));
        network.execute(() -> {
            try {
                JSONObject grant = fetch(address, secret, budget);
                long received = System.currentTimeMillis();
                // The receipt time is taken on the network thread, before the hop to the main
                // thread, so queueing delay is not counted.
                main.post(() -> authorized(gen, grant, received));
            } catch (Exception error) {
                String code = error.getMessage();
                // An exception without a message counts as a network failure and is retried; coded
                // exceptions from fetch end the watch in failed().
                main.post(() -> failed(gen, code == null ? "NETWORK_UNAVAILABLE" : code));
            }
        });
    }

    /**
     * Status codes map to page codes: 401 or 403 gives VIEWER_REVOKED, 404 or 410 gives
     * SESSION_ENDED, and any other non-2xx gives NETWORK_UNAVAILABLE.
     */
    private static JSONObject fetch(String address, String token, int budget) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A 3xx is not followed and so falls into the non-2xx branch.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(budget);
        connection.setReadTimeout(budget);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] body = new JSONObject().put("viewerToken", token).toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new IllegalStateException("VIEWER_REVOKED");
            if (status == 404 || status == 410) throw new IllegalStateException("SESSION_ENDED");
            if (status < 200 || status >= 300) throw new IllegalStateException("NETWORK_UNAVAILABLE");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The body is capped at 16,384 bytes. After eight full reads of 2,048 bytes,
                    // out holds 16,384, so any further byte rejects the grant, while a body of
                    // exactly 16,384 bytes passes.
                    if (out.size() + read > 16_384) throw new IllegalStateException("INVALID_VIEWER_GRANT");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the thrown status codes.
            connection.disconnect();
        }
    }

    /**
     * A grant that fails validGrant ends the watch without scheduling anything. Otherwise the next
     * refresh is always scheduled, whether or not authorize accepted the grant.
     */
    private void authorized(long gen, JSONObject grant, long receivedAt) {
        if (!policy.current(gen)) return;
        String url = grant.optString("url");
        long serverNow = grant.optLong("now"), expiresAt = grant.optLong("expiresAt");
        if (!LiveViewerPolicy.validGrant(mint, sessionId, grant.optString("sessionId"), url, serverNow, expiresAt,
                grant.optBoolean("entitled"))) {
            policy.refreshFailed(gen);
            end("INVALID_VIEWER_GRANT");
            return;
        }
        // Each accepted grant rebuilds the player with the new URL; a refused one leaves the
        // current player alone and counts as a failed refresh.
        if (policy.authorize(gen, url, expiresAt, serverNow, receivedAt)) play(gen, url);
        else policy.refreshFailed(gen);
        // false asks for the delay after a good grant; failed() passes true.
        schedule(gen, policy.refreshDelay(System.currentTimeMillis(), false));
    }

    private void failed(long gen, String code) {
        policy.refreshFailed(gen);
        // refreshFailed runs before this check, so it is recorded even for an old generation.
        if (!policy.current(gen)) return;
        // Only NETWORK_UNAVAILABLE is retried; any other code ends watching with that code.
        if (!"NETWORK_UNAVAILABLE".equals(code)) {
            end(code);
            return;
        }
        emit("RECONNECTING", code);
        schedule(gen, policy.refreshDelay(System.currentTimeMillis(), true));
    }

    private void schedule(long gen, long delay) {
        // The 100 ms floor stops a zero or negative delay from looping refreshes on the main
        // thread.
        main.postDelayed(() -> refresh(gen), Math.max(100L, delay));
    }

    /**
     * Any earlier player and view are released first. The listeners capture created, so callbacks
     * from a player that has since been replaced are ignored.
     */
    private void play(long gen, String url) {
        release();
        view = new TextureView(activity);
        surface.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        MediaPlayer created = new MediaPlayer();
        player = created;
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The texture may arrive after a later play() has swapped the player; this check
                // keeps it off the old one.
                if (player == created) created.setSurface(new Surface(texture));
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                long now = System.currentTimeMillis();
                // PLAYING can be emitted from here on a frame or from the rendering-start info,
                // whichever comes first; policy.rendered decides whether to emit.
                if (policy.rendered(gen)) emit("PLAYING", "OK");
                policy.frame(gen, texture.getTimestamp(), now);
            }
        });
        created.setOnPreparedListener(MediaPlayer::start);
        created.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && policy.rendered(gen)) emit("PLAYING", "OK");
            return false;
        });
        created.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error handled, so the completion listener is not also fired
            // for it. Posting makes playerFailed run on the main thread.
            main.post(() -> playerFailed(gen, created));
            return true;
        });
        created.setOnCompletionListener(mp -> main.post(() -> playerFailed(gen, created)));
        try {
            created.setDataSource(url);
            created.prepareAsync();
            emit(policy.state(), "OK");
        } catch (Exception error) {
            // A throw from setDataSource or prepareAsync is handled like a player error, after
            // play() returns.
            main.post(() -> playerFailed(gen, created));
        }
    }

    /** A broken player is rebuilt with a fresh grant at most twice; then watching ends. */
    private void playerFailed(long gen, MediaPlayer failed) {
        // A failure from a player that has already been replaced, or from an old watch, is
        // ignored.
        if (!policy.current(gen) || player != failed) return;
        release();
        if (!policy.playerFailed(gen)) {
            end("PLAYBACK_FAILED");
            return;
        }
        emit("RECONNECTING", "PLAYBACK_FAILED");
        // A new player comes only after a fresh grant, via refresh.
        refresh(gen);
    }

    private void release() {
        if (player != null) {
            // A release error is ignored so the view is still removed.
            try { player.release(); } catch (RuntimeException ignored) {}
            player = null;
        }
        if (view != null) surface.removeView(view);
        view = null;
    }

    private void end(String code) {
        // With no viewer this does nothing, so repeated stops emit STOPPED only once. The id is
        // saved because viewerId is cleared before emit.
        if (viewerId == null) return;
        String id = viewerId;
        policy.stop();
        release();
        viewerId = null;
        emit(id, "STOPPED", code);
    }

    /** Ends watching (the publisher starts, the app goes to the background, the page changes...). */
    void stop(String reason) {
        end(reason);
    }

    void close() {
        end("PAGE_CLOSED");
        // After shutdown, network.execute throws, so the controller cannot fetch again.
        network.shutdown();
    }

    private void emit(String state, String code) {
        emit(viewerId, state, code);
    }

    private void emit(String id, String state, String code) {
        // Events go out only for a known viewer and while trusted holds; the values are embedded
        // as JSON text.
        if (id == null || !trusted.getAsBoolean()) return;
        try {
            JSONObject detail = new JSONObject().put("viewerProtocolVersion", 1).put("viewerId", id)
                    .put("sessionId", sessionId).put("state", state).put("code", code);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zhongheLiveEvent',{detail:" + detail + "}));", null);
        } catch (Exception ignored) {}
    }
}
