package com.chat.base.live;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alivc.rtc.AliRtcEngine;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveMediaController {
    public interface Presentation { void apply(boolean handsFree); }

    private static final long JOIN_TIMEOUT_MS = 8000L;
    /**
     * Static, so every controller shares one release thread and releases run one at a time. It is
     * a daemon thread so it never keeps the process alive.
     */
    private static final LiveRtcLifecycle RTC = new LiveRtcLifecycle(Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-rtc-release");
        thread.setDaemon(true);
        return thread;
    }));

    private final Activity activity;
    private final WebView web;
    private final FrameLayout surface;
    private final Presentation presentation;
    private final LiveViewerController viewer;
    final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    private final Map<String, View> remoteViews = new LinkedHashMap<>();
    private final Map<String, String> peers = new LinkedHashMap<>();
    private final Map<String, Boolean> remoteVideoViews = new LinkedHashMap<>();
    private final Set<String> hostAudioInterruptions = new HashSet<>();
    private final Map<String, View> screenViews = new LinkedHashMap<>();
    private final Set<String> silencedAudioPeers = new HashSet<>();
    final LivePublishReadiness readiness = new LivePublishReadiness();
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);
    private LivePublishDiagnostics diagnostics;
    boolean microphoneCaptured;
    String session;
    private AliRtcEngine engine;
    private LiveRtcLifecycle.Ticket rtcTicket;
    private View localView;
    private JSONObject grant;
    private JSONObject pendingJoin;
    boolean captureProtocol;
    boolean permissionPending;
    private boolean permissionNeedsForeground;
    boolean backgroundMediaActive;
    private boolean cameraSuspendedForBackground;
    private long generation;
    private long mediaGeneration;
    private boolean joined;
    private boolean switching;
    private boolean previewOnly;
    private boolean cameraCaptured;
    private boolean connectionReady = true;
    private double frameX = 0;
    private double frameY = 0;
    private double frameWidth = 1;
    private double frameHeight = 0.6;
    boolean foreground = true;
    private final Runnable poll = () -> refresh(false);

    /** Tears down the current engine and rejoins with the new grant once the old one is released. */
    private void replaceChannel(JSONObject nextGrant) {
        cancelCameraFacingCheck();
        rememberCameraDirection();
        long old = generation;
        // Bumping mediaGeneration tags everything from the new channel. Subscription work stamped
        // with the old value can be told apart from it.
        long replacement = ++mediaGeneration;
        invalidateFirstStats();
        // The old engine and ticket move into locals and the fields are nulled. While the old
        // engine is torn down, syncPeers, renderPeers and the subscribe paths all see no engine
        // and return early.
        AliRtcEngine current = engine;
        LiveRtcLifecycle.Ticket ticket = rtcTicket;
        switching = true;
        joined = false;
        pendingJoin = nextGrant;
        engine = null;
        rtcTicket = null;
        subscriptions.stop();
        diagnostics.stopCapture();
        readiness.begin("VIDEO".equals(nextGrant.optString("mode")));
        placeholder.stop();
        cameraCaptured = false;
        microphoneCaptured = false;
        peers.clear();
        silencedAudioPeers.clear();
        clearRemote();
        if (localView != null) surface.removeView(localView);
        localView = null;
        emit("CONNECTING", "CHANNEL_SWITCH");
        // Release starts only after placeholder frames have stopped. The old engine is destroyed
        // on the release thread, and the rejoin is posted back to the main thread.
        placeholder.afterStop(() -> RTC.release(ticket,
                released -> { unobserve(current); current.destroy(released::run); },
                () -> main.post(() -> {
                    // Runs on the main thread once the old engine is released. It proceeds only if
                    // the session generation captured at switch start is still current, no later
                    // switch has bumped mediaGeneration, and no stop has cleared switching. A
                    // stale release therefore never revives a channel.
                    if (!policy.current(old) || mediaGeneration != replacement || !switching) return;
                    switching = false;
                    grant = pendingJoin;
                    pendingJoin = null;
                    initialize();
                    schedulePoll();
                })));
        // Watchdog with the same guard as the rejoin. If the rejoin has not cleared switching
        // within 8000 ms, the switch is abandoned. A finished switch or a newer one makes this a
        // no-op.
        main.postDelayed(() -> {
            if (policy.current(old) && mediaGeneration == replacement && switching)
                stop("CHANNEL_SWITCH_TIMEOUT", true);
        }, JOIN_TIMEOUT_MS);
    }

    private void updatePeers(JSONObject data) {
        // The peer map is rebuilt on every update. A missing "peers" array leaves no peer
        // authorized. A repeated userId keeps the last entry's mode.
        peers.clear();
        JSONArray list = data.optJSONArray("peers");
        if (list != null) {
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index);
                if (item == null) continue;
                String peerMode = item.optString("mode", "VIDEO");
                // A screen-sharing peer's mode comes only from audioAllowed, overriding any "mode"
                // field.
                if ("shareScreen".equals(item.optString("sourceType"))) {
                    peerMode = item.optBoolean("audioAllowed") ? "SCREEN_AUDIO" : "SCREEN";
                }
                peers.put(item.optString("userId"), peerMode);
            }
        }
        subscriptions.authorize(mediaGeneration, peers);
    }

    final void syncPeers() {
        if (engine == null || switching) return;
        subscriptions.onlineSnapshot(mediaGeneration, engine.getOnlineRemoteUsers());
        subscriptions.sync(mediaGeneration);
        renderPeers();
    }

    private int subscribeTrack(String userId, LiveRemoteSubscriptions.Track track, boolean subscribe) {
        // Unsubscribing is always passed to the engine while one exists. Subscribing also needs a
        // joined, ready, authorized channel. Otherwise -1 is returned without touching the engine.
        if (engine == null || switching || subscribe && (!joined || !connectionReady || !authorized()))
            return -1;
        // A peer whose playback was muted must be unmuted before its audio is resubscribed. If the
        // unmute fails, its code is returned and the peer stays in the silenced set, so the next
        // attempt retries the unmute.
        if (subscribe && track == LiveRemoteSubscriptions.Track.AUDIO
                && silencedAudioPeers.contains(userId)) {
            int unmute = engine.muteRemoteAudioPlaying(userId, false);
            diagnostics.record(LivePublishDiagnostics.Event.REMOTE_AUDIO_MUTE_CALL, unmute);
            if (unmute != 0) return unmute;
            silencedAudioPeers.remove(userId);
        }
        int result = track == LiveRemoteSubscriptions.Track.AUDIO
                ? engine.subscribeRemoteAudioStream(userId, subscribe)
                : engine.subscribeRemoteVideoStream(userId, track == LiveRemoteSubscriptions.Track.SCREEN
                ? AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen
                : AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, subscribe);
        diagnostics.record(track == LiveRemoteSubscriptions.Track.AUDIO
                ? LivePublishDiagnostics.Event.SUBSCRIBE_AUDIO_CALL
                : LivePublishDiagnostics.Event.SUBSCRIBE_VIDEO_CALL, (long) result);
        if (result == android.R.attr.fontProviderAuthority)
            reconcileConnection(generation, mediaGeneration, engine);
        return result;
    }

    private int silenceTrack(String userId, LiveRemoteSubscriptions.Track track) {
        if (engine == null || switching) return -1;
        if (track == LiveRemoteSubscriptions.Track.AUDIO) {
            int result = engine.muteRemoteAudioPlaying(userId, true);
            diagnostics.record(LivePublishDiagnostics.Event.REMOTE_AUDIO_MUTE_CALL, result);
            // Only a successful mute is remembered, so subscribeTrack only unmutes peers that
            // really were muted.
            if (result == 0) silencedAudioPeers.add(userId);
            return result;
        }
        if (track == LiveRemoteSubscriptions.Track.SCREEN) {
            View view = screenViews.remove(userId);
            if (view != null) surface.removeView(view);
            return engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        }
        int result = engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        // The camera view is removed whatever setRemoteViewConfig returned.
        View view = remoteViews.remove(userId);
        remoteVideoViews.remove(userId);
        if (view != null) surface.removeView(view);
        return result;
    }

    /**
     * Order matters. Stale screen views go first, then new screen views are added, then camera or
     * label views are dropped if their peer left, lost all tracks, or changed between video and
     * audio-only. Missing views are created last, and layout runs once at the end.
     */
    final void renderPeers() {
        if (engine == null || switching) return;
        for (String userId : new ArrayList<>(screenViews.keySet())) {
            if (!subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.SCREEN)) {
                engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                        AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
                surface.removeView(screenViews.remove(userId));
            }
        }
        for (String userId : peers.keySet()) {
            if (!subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.SCREEN)
                    || screenViews.containsKey(userId)) continue;
            TextureView view = engine.createRenderTextureView(activity);
            screenViews.put(userId, view);
            surface.addView(view);
            AliRtcEngine.AliRtcVideoCanvas canvas = canvas(view);
            canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill;
            engine.setRemoteViewConfig(canvas, userId, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        }
        for (String userId : new ArrayList<>(remoteViews.keySet())) {
            boolean video = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.VIDEO);
            boolean audio = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.AUDIO);
            // A view is reused only when its kind, texture or label, still matches the current
            // video subscription. Otherwise it is removed here and recreated below.
            if (peers.containsKey(userId) && (video || audio)
                    && video == Boolean.TRUE.equals(remoteVideoViews.get(userId)))
                continue;
            // Only texture views had a camera canvas bound, so only they are unbound.
            if (Boolean.TRUE.equals(remoteVideoViews.remove(userId)))
                engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                        AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            surface.removeView(remoteViews.remove(userId));
        }
        for (String userId : peers.keySet()) {
            boolean video = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.VIDEO);
            boolean audio = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.AUDIO);
            if ((!video && !audio) || remoteViews.containsKey(userId)) continue;
            // Audio-only peers get a text label instead of a render view.
            View view = video ? engine.createRenderTextureView(activity)
                    : label("\u8bed\u97f3\u8fde\u9ea6");
            remoteViews.put(userId, view);
            remoteVideoViews.put(userId, video);
            surface.addView(view);
            if (video) engine.setRemoteViewConfig(canvas(view), userId,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        }
        position();
    }

    private AliRtcEngine.AliRtcVideoCanvas canvas(View view) {
        AliRtcEngine.AliRtcVideoCanvas result = new AliRtcEngine.AliRtcVideoCanvas();
        result.view = view;
        result.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip;
        return result;
    }

    private View label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xffffffff);
        view.setGravity(android.view.Gravity.CENTER);
        view.setBackgroundColor(0xff14253c);
        return view;
    }

    private void clearRemote() {
        for (View view : remoteViews.values()) surface.removeView(view);
        for (View view : screenViews.values()) surface.removeView(view);
        screenViews.clear();
        remoteViews.clear();
        remoteVideoViews.clear();
    }

    private void layout(JSONObject data) {
        if (data != null) {
            double x = data.optDouble("x");
            double y = data.optDouble("y");
            double width = data.optDouble("width");
            double height = data.optDouble("height");
            // Values are fractions of the WebView size. x must be in [-2, 2], y in [-4, 4], width
            // in (0, 2] and height in (0, 4]. A missing key gives NaN, and any failure keeps the
            // whole previous frame. Layout is still re-run.
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(width)
                    && Double.isFinite(height) && x >= -2 && y >= -4 && x <= 2 && y <= 4 && width > 0
                    && width <= 2 && height > 0 && height <= 4) {
                frameX = x; frameY = y; frameWidth = width; frameHeight = height;
            }
        }
        position();
    }

    private void position() {
        if (localView == null) return;
        // Screen-share layout. On a 1080x1920 WebView with the default frame, the screen is
        // 1080x1152 and each thumbnail is 270x288 at left 810. Tops step by 288, and a fifth
        // thumbnail lands on the first slot.
        if (!screenViews.isEmpty()) {
            // A shared screen fills the frame; camera views stack as thumbnails along its right edge.
            int left = (int) (web.getWidth() * frameX), top = (int) (web.getHeight() * frameY);
            int width = Math.max(1, (int) (web.getWidth() * frameWidth)),
                    height = Math.max(1, (int) (web.getHeight() * frameHeight));
            View screen = screenViews.values().iterator().next();
            FrameLayout.LayoutParams first = new FrameLayout.LayoutParams(width, height);
            first.leftMargin = left;
            first.topMargin = top;
            screen.setLayoutParams(first);
            int index = 0;
            List<View> faces = new ArrayList<>();
            // With the capture protocol, the local thumbnail appears only while the camera is
            // captured.
            if (!captureProtocol || cameraCaptured) faces.add(localView);
            faces.addAll(remoteViews.values());
            for (View face : faces) {
                FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                        Math.max(1, width / 4), Math.max(1, height / 4));
                parameters.leftMargin = left + width - parameters.width;
                parameters.topMargin = index % 4 * parameters.height + top;
                face.setLayoutParams(parameters);
                face.bringToFront();
                index++;
            }
            return;
        }
        // Grid layout. One participant fills the frame, and more use two columns. Three
        // participants in a 1080x1152 frame give 2 rows of 540x576 cells. Math.max keeps sizes at
        // least 1.
        int size = remoteViews.size() + 1;
        int columns = size == 1 ? 1 : 2;
        int rows = (size + columns - 1) / columns;
        int width = (int) (web.getWidth() * frameWidth) / columns;
        int height = (int) (web.getHeight() * frameHeight) / rows;
        int index = 0;
        List<View> participants = new ArrayList<>();
        participants.add(localView);
        participants.addAll(remoteViews.values());
        for (View participant : participants) {
            FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
            parameters.leftMargin = (int) (web.getWidth() * frameX) + index % columns * width;
            parameters.topMargin = (int) (web.getHeight() * frameY) + index / columns * height;
            participant.setLayoutParams(parameters);
            index++;
        }
    }

    /**
     * Removing first keeps at most one poll queued. With no session, polling simply stops.
     */
    private void schedulePoll() { main.removeCallbacks(poll); if (session != null) main.postDelayed(poll, 3000); }

    public void onPause() {
        cancelCameraFacingCheck();
        rememberCameraDirection();
        foreground = false;
        viewer.stop("APP_BACKGROUNDED");
        observeFirstState(1);
        if (captureProtocol) {
            // Audio continues in the background only with a session, no capture interruption, no
            // host audio interruption and a ready microphone service. Otherwise capture is paused,
            // a preview is stopped, or the session is marked interrupted.
            if (session != null && !capture.interrupted() && hostAudioInterruptions.isEmpty()
                    && LiveMicrophoneService.ready(session)) {
                backgroundMediaActive = true; applyCapture(false);
                emit(phase(), "APP_BACKGROUNDED_AUDIO_CONTINUES");
            } else if (permissionPending) applyCapture(false);
            else if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
            else if (session != null) interrupted("APP_BACKGROUNDED");
        } else if (engine != null || session != null && !permissionPending) {
            // Without the capture protocol, backgrounding always stops, unless only a session is
            // pending permission.
            stop("APP_BACKGROUNDED", true);
        }
    }
    public void onStop() { if (captureProtocol && !backgroundMediaActive) { if (previewOnly) stop("PREVIEW_INTERRUPTED", false); else if (session != null) interrupted("APP_BACKGROUNDED"); } }
    public void onResume() {
        foreground = true;
        // The flag is cleared before permissions are re-requested, so background audio resumes at
        // most once per pause.
        boolean resume = backgroundMediaActive;
        backgroundMediaActive = false;
        cameraSuspendedForBackground = false;
        if (resume && captureProtocol && !capture.interrupted() && hostAudioInterruptions.isEmpty())
            requestCapturePermissions();
        if (permissionNeedsForeground) {
            permissionNeedsForeground = false;
            if (captureProtocol && !capture.interrupted()) requestCapturePermissions();
        }
        observeFirstView(Integer.MIN_VALUE, Integer.MIN_VALUE);
        observeFirstState(2);
    }

    public void onHostAudioInterruption(String reason, boolean active) {
        if (active) {
            // Interruptions are tracked per reason. A repeated start for the same reason is
            // ignored, and background audio is refused while any remain.
            if (!hostAudioInterruptions.add(reason)) return;
            viewer.stop("AUDIO_INTERRUPTED");
            if (session != null) interrupted("AUDIO_INTERRUPTED");
            else if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
        } else hostAudioInterruptions.remove(reason);
    }

    public void invalidate() { restorePresentation(); viewer.stop("ACCOUNT_OR_PAGE_CHANGED"); if (session != null || previewOnly || engine != null || localView != null) stop("ACCOUNT_OR_PAGE_CHANGED", true); }
    public void close() {
        // Idempotent. The executors are shut down only after the media stop.
        if (closed) return;
        restorePresentation(); viewer.close(); stop("PAGE_CLOSED", true); placeholder.close(); closed = true;
        network.shutdown(); images.shutdown();
    }
    private boolean closed;

    /**
     * A failing presentation callback must not block teardown.
     */
    private void restorePresentation() { try { if (presentation != null) presentation.apply(false); } catch (RuntimeException ignored) {} }
}
