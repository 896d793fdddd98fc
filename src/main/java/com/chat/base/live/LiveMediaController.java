package com.chat.base.live;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * request() re-posts itself onto the main looper, and engine and HTTP results post their effects
 * through the main handler, so controller state is changed on the main thread. Only HTTP and image
 * work runs on the two single-thread executors, and the engine listeners read only a few counters
 * on the SDK thread before posting.
 */
public final class LiveMediaController {
    public interface Response { void onCallBack(String json); }
    public interface Presentation { void apply(boolean immersive); }
    /**
     * Request code for every permission dialog opened here; permissionsResult ignores results that
     * carry any other code.
     */
    public static final int PERMISSION_REQUEST=4317;
    private static final int CAMERA_FPS=25;
    /**
     * Static, so every controller in the process shares one release lifecycle and one release
     * thread. The daemon flag keeps that thread from holding the process open while an engine is
     * being destroyed.
     */
    private static final LiveRtcLifecycle RTC=new LiveRtcLifecycle(Executors.newSingleThreadExecutor(r->{
        Thread thread=new Thread(r,"live-rtc-release");
        thread.setDaemon(true);
        return thread;
    }));

    private final Activity activity;
    private final WebView web;
    private final FrameLayout surface;
    private final BooleanSupplier trusted;
    private final boolean debug;
    private final Presentation presentation;
    /**
     * Every engine callback, HTTP result and timer in this class is funnelled through this
     * handler, which is why most state needs no locking.
     */
    final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Grant refresh, health observe and leave calls run here one at a time, in the order they were
     * submitted. close() shuts it down, and the senders check isShutdown before queuing work.
     */
    private final ExecutorService network=Executors.newSingleThreadExecutor();
    /**
     * Placeholder downloads have their own thread so a slow image never delays grant polling or
     * health reports on the network thread.
     */
    private final ExecutorService images=Executors.newSingleThreadExecutor();
    private final LiveViewerController viewer;
    /**
     * grant is the last validated server grant and is used to join; pendingJoin holds a grant that
     * arrived during a channel switch and is joined once the old engine has been released.
     */
    private JSONObject grant,pendingJoin;
    /**
     * Non-null from a successful start or join request until stop(); preview-only mode leaves it
     * null, so many checks accept session != null or previewOnly.
     */
    String session;
    private String nativeToken;
    /**
     * emittedPhase is the last phase sent to the page by publishPhase or joined; an unchanged
     * phase is not sent again.
     */
    private String origin,channel="",uid="",emittedPhase="CONNECTING";
    private AliRtcEngine engine;
    private View localView;
    private Response startCallback;
    private LivePublisherFirstFailure firstFailure;
    private LiveRtcLifecycle.Ticket rtcTicket;
    private final LiveSessionPolicy policy=new LiveSessionPolicy();
    /**
     * Each authorized peer has one view, either a render texture for video or a text label for
     * audio only, keyed by user id in insertion order so the layout stays stable.
     */
    private final Map<String,View> remoteViews=new LinkedHashMap<>();
    /**
     * Peers from the latest grant, mapping user id to mode: SCREEN or SCREEN_AUDIO for screen
     * shares, otherwise the entry's mode with VIDEO as the default.
     */
    private final Map<String,String> peers=new LinkedHashMap<>();
    /**
     * Records whether each remote view is a video texture, so renderPeers can rebuild the view
     * when a peer changes between audio only and video.
     */
    private final Map<String,Boolean> remoteVideoViews=new LinkedHashMap<>();
    /**
     * Reasons the host app has reported for ongoing audio interruptions. While any reason is
     * present, audioBusy is true and resumeCapture and background audio are refused.
     */
    private final Set<String> hostAudioInterruptions=new HashSet<>();
    /**
     * Screen-share render views per peer. While any exist, position() gives the first one the
     * whole frame and shows faces as thumbnails.
     */
    private final Map<String,View> screenViews=new LinkedHashMap<>();
    /**
     * Peers whose remote audio playback was muted by silenceTrack; subscribeTrack unmutes them
     * before their audio is subscribed again.
     */
    private final Set<String> silencedAudioPeers=new HashSet<>();
    final LivePublishReadiness readiness=new LivePublishReadiness();
    /**
     * The adapter lets the subscription tracker call the engine: subscribe and silence map to the
     * methods below, and failedClosed ends the session. Deferred commands from the tracker are
     * posted to the main handler one second later.
     */
    final LiveRemoteSubscriptions subscriptions=new LiveRemoteSubscriptions(new LiveRemoteSubscriptions.Adapter() {
        public int subscribe(String peer, LiveRemoteSubscriptions.Track track, boolean enabled) {
            return subscribeTrack(peer, track, enabled);
        }
        public int silence(String peer, LiveRemoteSubscriptions.Track track) {
            return silenceTrack(peer, track);
        }
        public void failedClosed() {
            stop("REMOTE_REVOCATION_FAILED", true);
        }
    }, command -> main.postDelayed(command, 1_000L));
    private boolean joined,muted,previewOnly,mediaVideo;
    /**
     * Set when the SDK reports audio publishing changed because of a ban, and cleared when audio
     * publishing reaches state 3; while set, audio evidence and audio confirmations are not
     * accepted.
     */
    boolean audioPublishBanned;
    /**
     * generation comes from policy.begin and identifies the session. mediaGeneration increases for
     * each engine setup, channel switch and stop, so a callback that captured both can tell
     * whether it still belongs to the live engine.
     */
    private long expiresAt,lastHealthSent,healthAt,generation,mediaGeneration,connectionVersion,placeholderRequestVersion;
    private long permissionOperation;
    private boolean connectionReconciled;
    private boolean switching,polling,closed;
    /**
     * True while capture continues in the background after onPause because the microphone service
     * was ready for this session; authorized() and applyCapture then allow background capture.
     */
    boolean backgroundMediaActive;
    /**
     * True while a system permission dialog opened here is outstanding; it blocks a second request
     * and is cleared by the result or by stop().
     */
    boolean permissionPending;
    private boolean permissionNeedsForeground;
    private boolean cameraSuspendedForBackground;
    private Runnable cameraFacingPending;
    private long cameraFacingSerial;
    private AliRtcEngine.AliRtcCameraDirection savedCameraDirection;
    private long resumeOperation;
    boolean resumeRequested;
    /**
     * The first* fields hold the latest samples for first-failure diagnostics. -1, or 0 for the
     * timestamps, means no sample since the last invalidateFirstStats.
     */
    private long firstRefreshCount,firstAuthCount,firstObserveCount,firstQueueAge=-1,firstSendFps=-1,firstEncodeFps=-1,firstCaptureFps=-1;
    long firstVideoBytes=-1,firstAudioPackets=-1,firstAudioBitrate=-1;
    private int firstDeviceType=-1,firstVideoState=-1;
    private int firstPreviewBound;
    /**
     * audioEvidenceAt and videoEvidenceAt are wall-clock times of the last stats sample that
     * showed data being sent; evidence older than 5000 ms counts as missing in the health gates.
     */
    long firstAudioStatsAt,firstVideoStatsAt,audioEvidenceAt,videoEvidenceAt;
    long lastAuthRefresh;
    /**
     * Increased whenever the video source or capture setup changes. SDK-thread stats handlers read
     * it before posting, which is why it is volatile, and the posted task drops its sample if the
     * value moved in between.
     */
    volatile long captureSourceVersion;
    /**
     * Samples the first-failure context once a second while the tracker reports itself active, and
     * stops rescheduling once it is inactive; stop() also removes it. Exceptions are swallowed so
     * diagnostics cannot break the main thread.
     */
    private final Runnable firstFailureTick=new Runnable() {
        public void run() {
            try {
                if (firstFailure!=null&&firstFailure.active()) {
                    firstFailure.sample(firstContext());
                    main.postDelayed(this,1_000L);
                }
            } catch (Throwable ignored) {}
        }
    };
    /**
     * desiredPlaceholder is the canvas:sha256 identity the latest grant asks for, and
     * placeholderCanvas the canvas of the blank frame last applied; both let loadPlaceholder skip
     * work a repeated grant does not need.
     */
    private String desiredPlaceholder="",placeholderCanvas="",savedCameraIdentity="";
    /**
     * The grant poll task; schedulePoll keeps at most one pending copy of it on the handler.
     */
    private final Runnable poll=()->refresh(false);
    /**
     * foreground starts true because the controller is created for a visible page; onPause and
     * onResume keep it in step with the activity.
     */
    boolean captureProtocol,captureApplied,microphoneCaptured,foreground=true;
    private boolean cameraCaptured;
    private boolean appliedCamera,appliedMicrophone,appliedVideoPublishing;
    private boolean cameraDrainPending,captureDiagnosticsRequested;
    /**
     * -1 means no pending audio confirmation. Otherwise it is the capture operation for which a
     * microphone that was just turned back on must show fresh audio stats within five seconds.
     */
    long audioConfirmationOperation=-1;
    private long audioConfirmationSource,audioConfirmationMedia,audioConfirmationOwner;
    private long audioConfirmationDeadline;
    private String preparationId="",deviceId="",deviceToken="";
    /**
     * Starts true so a session is not reported as RECONNECTING before the first connection status
     * arrives.
     */
    private boolean connectionReady=true;
    /**
     * Shared by the package classes in this file: it holds the desired microphone and camera flags
     * and the operation generation, revision, epoch, health and interruption deadline the page and
     * server sync against.
     */
    final LiveCapturePolicy capture=new LiveCapturePolicy();
    private LivePublishDiagnostics diagnostics;
    private final LivePlaceholderFrames placeholder=new LivePlaceholderFrames(main);
    private String placeholderAsset="",pendingPlaceholder="";
    /**
     * The frame is kept as fractions of the WebView size; the default is full width and the top
     * 60% of the height, at the origin.
     */
    private double frameX,frameY,frameWidth=1.0,frameHeight=0.6;
    /**
     * presentation may be null; the presentation action is then rejected as UNKNOWN_ACTION and
     * immersiveRoom is reported as false.
     */
    public LiveMediaController(Activity activity, WebView web, FrameLayout surface,
                               BooleanSupplier trusted, boolean debug, Presentation presentation) {
        this.activity = activity; this.web = web; this.surface = surface;
        this.trusted = trusted; this.debug = debug; this.presentation = presentation;
        viewer = new LiveViewerController(activity, web, surface, trusted);
    }
    public LiveMediaController(Activity activity, WebView web, FrameLayout surface,
                               BooleanSupplier trusted, boolean debug) {
        this(activity, web, surface, trusted, debug, null);
    }
    /**
     * Starts a first-failure tracker only when none is running, resetting the counters and
     * starting the once-a-second tick; later calls in the same session keep the existing tracker
     * and its counters.
     */
    private void beginFirstFailure() {
        try {
            if (firstFailure==null) {
                firstRefreshCount=firstAuthCount=firstObserveCount=firstAudioStatsAt=firstVideoStatsAt=0;
                firstAudioPackets=firstAudioBitrate=firstSendFps=firstEncodeFps=firstCaptureFps=firstVideoBytes=firstQueueAge=-1;
                firstDeviceType=firstVideoState=-1; firstPreviewBound=0;
                firstFailure=new LivePublisherFirstFailure(SystemClock::elapsedRealtime,message->Log.i("LivePublisherFirstFailure",message));
                main.post(firstFailureTick);
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Drops sampled stats so a capture change is not judged by samples from the old source. Here
     * firstPreviewBound becomes -1, whereas beginFirstFailure and the camera-off paths set it to
     * 0.
     */
    private void invalidateFirstStats() {
        firstCaptureFps=firstEncodeFps=firstSendFps=firstAudioBitrate=firstAudioPackets=firstVideoBytes=-1;
        firstAudioStatsAt=firstVideoStatsAt=0; firstPreviewBound=-1; firstDeviceType=-1; firstVideoState=-1;
        firstQueueAge=-1;
    }
    // 只比较前五项（不含 health），判断请求发起时的状态是否仍是当前状态
    private boolean firstRequestCurrent(long[] context) {
        long[] now=firstTuple();
        // A context taken before captureSourceVersion moved from 4 to 5 no longer matches, while a
        // change in health alone still counts as current.
        if (context==null||context.length!=6) return false;
        for (int i=0;i<5;i++) if (context[i]!=now[i]) return false;
        return true;
    }
    /**
     * The six counters that identify the capture state at a moment: generation, media generation,
     * capture operation, source version, controller epoch and health, in the same order as the
     * start of firstContext.
     */
    private long[] firstTuple() {
        return new long[]{generation,mediaGeneration,capture.operation(),captureSourceVersion,capture.epoch(),capture.health()};
    }
    // 每个置位表示一项发布证据缺失
    private int firstProofBits() {
        long now=System.currentTimeMillis();
        int bits=0;
        // Each check ORs in one bit; for example, not joined and capture not applied gives 1 | 2 =
        // 3. The bits match the reasons publishPhase records for its health gate.
        if (!joined) bits|=1; if (!captureApplied) bits|=2; if (capture.interrupted()&&!resumeRequested) bits|=4;
        // By precedence this reads (foreground && camera) ? !cameraCaptured :
        // !placeholder.active(), so in the background or with the camera off the placeholder must
        // be running.
        if (foreground&&capture.camera()?!cameraCaptured:!placeholder.active()) bits|=8;
        if (videoEvidenceAt<=0||now-videoEvidenceAt>5_000) bits|=0x10;
        if (capture.microphone()&&(audioEvidenceAt<=0||now-audioEvidenceAt>5_000)) bits|=0x20;
        if (capture.microphone()&&!microphoneCaptured) bits|=0x40;
        if (capture.microphone()&&!audioPermission()) bits|=0x80;
        if (capture.microphone()&&audioPublishBanned) bits|=0x100;
        return bits;
    }
    /**
     * Builds the full snapshot sent with critical and state events. Its first six values equal
     * firstTuple so requests can be compared by prefix; booleans are 1 or 0, ages are in
     * milliseconds, and a missing view or unsampled value is -1.
     */
    private long[] firstContext() {
        long now=System.currentTimeMillis(),elapsed=SystemClock.elapsedRealtime();
        View view=localView;
        return new long[]{
            generation,mediaGeneration,capture.operation(),captureSourceVersion,capture.epoch(),capture.health(),
            foreground?1:0,trusted.getAsBoolean()?1:0,engine!=null?1:0,joined?1:0,
            capture.interrupted()?1:0,resumeRequested?1:0,capture.microphone()?1:0,capture.camera()?1:0,
            microphoneCaptured?1:0,cameraCaptured?1:0,placeholder.active()?1:0,connectionReady?1:0,
            firstVideoState,firstProofBits(),
            firstVideoStatsAt>0&&videoEvidenceAt>0?Math.max(0,now-videoEvidenceAt):-1,
            firstAudioStatsAt>0&&audioEvidenceAt>0?Math.max(0,now-audioEvidenceAt):-1,
            firstCaptureFps,firstEncodeFps,firstSendFps,firstAudioBitrate,firstAudioPackets,firstVideoBytes,
            firstPreviewBound,firstQueueAge,firstRefreshCount,firstObserveCount,
            firstAudioStatsAt>0?Math.max(0,elapsed-firstAudioStatsAt):-1,
            firstVideoStatsAt>0?Math.max(0,elapsed-firstVideoStatsAt):-1,
            view!=null&&view.isAttachedToWindow()?1:0,view instanceof TextureView?((TextureView)view).isAvailable()?1:0:-1,
            view==null?-1:view.getWindowVisibility(),view==null?-1:view.getVisibility(),
            view==null?-1:view.getWidth(),view==null?-1:view.getHeight(),firstDeviceType
        };
    }
    /**
     * The event number names the failure kind as chosen by callers here: 1 device exception, 2 RTC
     * error, 3 interruption, 4 auth refresh, 6 stop, 7 HTTP problem, 8 local view config.
     */
    final void firstCritical(int event,int code) {
        try { if (firstFailure!=null) firstFailure.critical(event,code,firstContext()); } catch (Throwable ignored) {}
    }
    /**
     * expires is the remaining grant lifetime in milliseconds, clamped at 0, or -1 when no expiry
     * is known; for example, expiresAt ten seconds ahead gives 10000.
     */
    final void observeFirstAuth(int state,int code) {
        try {
            if (firstFailure==null) return;
            long expires=expiresAt<=0?-1:Math.max(0,expiresAt-System.currentTimeMillis());
            firstFailure.auth(state,code,expires,++firstAuthCount,firstTuple());
        } catch (Throwable ignored) {}
    }
    /**
     * When both arguments are Integer.MIN_VALUE (as on resume) or either one is, the bound flag is
     * kept and only the view geometry is reported. A config code of 0 together with a preview code
     * of 0 marks the preview as bound.
     */
    private void observeFirstView(int code,int reason) {
        try {
            if (code!=Integer.MIN_VALUE&&reason!=Integer.MIN_VALUE) firstPreviewBound=code==0&&reason==0?1:0;
            if (firstFailure==null) return;
            View view=localView;
            firstFailure.view(code,reason,view!=null&&view.isAttachedToWindow()?1:0,
                    view instanceof TextureView?((TextureView)view).isAvailable()?1:0:-1,
                    view==null?-1:view.getWindowVisibility(),view==null?-1:view.getVisibility(),
                    view==null?-1:view.getWidth(),view==null?-1:view.getHeight(),
                    view==null?-1:view.getLeft(),view==null?-1:view.getTop(),firstTuple());
        } catch (Throwable ignored) {}
    }
    /**
     * Reason 1 comes from onPause and 2 from onResume.
     */
    private void observeFirstState(int reason) {
        try { if (firstFailure!=null) firstFailure.state(reason,firstContext()); } catch (Throwable ignored) {}
    }
    /**
     * Called from the network thread as well as from main, so it only captures values and posts.
     * The result always goes to the tracker the request started with, but only a tracker that is
     * still current may set firstQueueAge, and only when the capture state has not moved since the
     * request. Operation is 1 for sent, 2 for response and 3 for failure; a nonzero stage code in
     * reused, or a status of 400 or more, raises critical event 7.
     */
    private void observeFirstHttp(LivePublisherFirstFailure failure,int type,int operation,int status,int reused,long queueAge,long[] context) {
        try {
            if (failure==null) return;
            main.post(()->{
                try {
                    failure.http(type,operation,status,reused,queueAge,context,firstTuple());
                    if (failure!=firstFailure) return;
                    if (firstRequestCurrent(context)) firstQueueAge=queueAge;
                    if (reused!=0||status>=400) firstCritical(7,reused);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
    // 停止原因映射为诊断编码，null 为 0，未知原因为 99
    private static int firstReason(String reason) {
        if (reason==null) return 0;
        // The codes are not in case order. Reasons built elsewhere, such as RTC_ERROR_ codes,
        // MEDIA_SETUP_FAILED or RTC_JOIN_FAILED, fall through to 99.
        return switch (reason) {
            case "USER_STOP" -> 1;
            case "PAGE_CLOSED" -> 3;
            case "APP_BACKGROUNDED" -> 5;
            case "INVALID_MEDIA_GRANT" -> 20;
            case "MEDIA_AUTH_EXPIRED" -> 8;
            case "MEDIA_AUTH_FAILED" -> 9;
            case "PERMISSION_DENIED" -> 18;
            case "CAPTURE_FAILED" -> 15;
            case "CAPTURE_STOP_FAILED" -> 16;
            case "RTC_CONNECTION_FAILED" -> 21;
            case "RTC_CONNECTION_TIMEOUT" -> 22;
            case "MEDIA_SESSION_REVOKED" -> 12;
            case "RECOVERY_EXPIRED" -> 14;
            case "PREVIEW_STOPPED" -> 2;
            case "AUDIO_INTERRUPTED" -> 6;
            case "PREVIEW_INTERRUPTED" -> 4;
            case "NETWORK_UNAVAILABLE" -> 19;
            case "MEDIA_HEALTH_STALE" -> 11;
            case "MEDIA_GENERATION_STALE" -> 10;
            case "ACCOUNT_OR_PAGE_CHANGED" -> 13;
            case "BACKGROUND_SERVICE_STOPPED" -> 7;
            case "PLACEHOLDER_FRAME_FAILED" -> 17;
            default -> 99;
        };
    }

    /**
     * Entry point from the page; it may be called on any thread and re-posts itself so all work
     * runs on the main looper. Synchronous actions answer before returning. start, join and
     * preparePreview keep the callback as startCallback, which is answered when the channel is
     * joined, the preview is ready or the session stops.
     */
    public void request(String json, Response callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> request(json, callback));
            return;
        }
        String action = "";
        boolean presentationAction = false;
        String viewerRequestId = null;
        try {
            // The raw JSON text is limited to 16384 characters before it is parsed.
            if (json == null || json.length() > 16384) {
                throw new IllegalArgumentException("INVALID_REQUEST");
            }
            JSONObject request = new JSONObject(json);
            action = request.optString("action");
            presentationAction = "presentation".equals(action);
            // The viewer id is read before the trust checks so that even a rejected watch request
            // gets its error in the viewer's reply format.
            if (action.startsWith("watch")) {
                viewerRequestId = LiveViewerPolicy.validId(request.optString("viewerId"))
                        ? request.optString("viewerId") : null;
            }
            // In the background only capturePolicy, mediaStateAck and status are accepted. Any
            // other action, and every request after close(), fails as UNTRUSTED_LIVE_ENTRY, the
            // same code used for an untrusted page.
            if (closed || (!foreground && !"capturePolicy".equals(action)
                    && !"mediaStateAck".equals(action) && !"status".equals(action))) {
                throw new IllegalStateException("UNTRUSTED_LIVE_ENTRY");
            }
            if (!trusted.getAsBoolean()) {
                throw new IllegalStateException("UNTRUSTED_LIVE_ENTRY");
            }
            if (request.optInt("protocolVersion") != 1) {
                throw new IllegalArgumentException("UNSUPPORTED_PROTOCOL");
            }
            // Viewer initialization is retried only when the request asks for it and nothing else
            // holds the media stack: no session, no preview and an idle RTC lifecycle.
            if ("capabilities".equals(action)) {
                if (Boolean.TRUE.equals(request.opt("viewerRetryInitialization"))
                        && session == null && !previewOnly && "IDLE".equals(RTC.idleState())) {
                    viewer.retryInitialization();
                }
                reply(callback, true, "READY");
            } else if ("presentation".equals(action)) {
                // Without a Presentation the action does not exist, so it fails the same way as an
                // unknown action.
                if (presentation == null) {
                    throw new IllegalArgumentException("UNKNOWN_ACTION");
                }
                presentation.apply(LivePresentationPolicy.request(
                        request.opt("immersive"), web.getUrl()));
                replyPresentation(callback, true, "OK");
            } else if (action.startsWith("watch")) {
                // The third argument tells the viewer whether a publish session is running.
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
                // stopPreview ends only a preview; against a live session it still answers OK and
                // changes nothing.
                if (previewOnly) stop("PREVIEW_STOPPED", false);
                reply(callback, true, "OK");
            } else if ("mediaStateAck".equals(action)) {
                acknowledgeMedia(request, callback);
            } else if ("capturePolicy".equals(action) || "resumeCapture".equals(action)) {
                controlCapture(request, callback, "resumeCapture".equals(action));
            } else if ("preparePreview".equals(action)) {
                preparePreview(request, callback);
            } else if ("mute".equals(action) && engine != null) {
                // Capture-protocol sessions control the microphone through capturePolicy, so the
                // legacy mute action is refused for them.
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
                // Only one publish session per controller; a second start fails until stop()
                // clears session.
                if (session != null) throw new IllegalStateException("LIVE_BUSY");
                String apiOrigin = request.optString("apiOrigin");
                // The API origin must match the page URL, with the debug flag passed on to the
                // comparison.
                if (!LiveSessionPolicy.sameOrigin(web.getUrl(), apiOrigin, debug)) {
                    throw new IllegalArgumentException("ORIGIN_MISMATCH");
                }
                JSONObject device = request.optJSONObject("ticket");
                if (device == null) device = request.optJSONObject("mediaDevice");
                String nativeTicket = device == null ? "" : device.optString("deviceToken", device.optString("nativeToken"));
                String requestedSession = request.optString("sessionId");
                // The ticket must be 43 characters from A-Z, a-z, 0-9, underscore and dash, and
                // the session id 36 hex digits or dashes. An absent ticket object leaves
                // nativeTicket empty, which fails here, so device is non-null below.
                if (!nativeTicket.matches("[A-Za-z0-9_-]{43}") || !requestedSession.matches("[a-fA-F0-9-]{36}")) {
                    throw new IllegalArgumentException("INVALID_MEDIA_SESSION");
                }
                JSONObject initialPolicy = request.optJSONObject("initialCapturePolicy");
                // The flag and the viewer are left as they are until the request passed its checks.
                boolean protocol = initialPolicy != null;
                // A device id only works with the capture protocol; sending one without
                // initialCapturePolicy is rejected.
                if (!device.optString("deviceId").isEmpty() && !protocol) {
                    throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
                }
                if (protocol) {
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
                // Legacy sessions always use the microphone, so any busy audio blocks them;
                // capture-protocol sessions are blocked only when the initial policy turns the
                // microphone on.
                if (audioBusy() && (!protocol || capture.microphone())) {
                    throw new IllegalStateException("AUDIO_IN_USE");
                }
                // From here the start is committed: flags are set, the viewer is stopped, an RTC
                // ticket is held, and the identifiers and generation are stored before the first
                // grant is fetched.
                captureProtocol = protocol;
                viewer.stop("PUBLISHER_START");
                if (rtcTicket == null) rtcTicket = RTC.acquire();
                previewOnly = false;
                deviceId = device.optString("deviceId");
                // deviceToken is set only for a device-bound start. refresh and observeHealth
                // choose the device endpoints by whether deviceId is empty.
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
                // start=true makes any failure of this first fetch fatal, and sends a valid grant
                // to permission handling instead of apply().
                refresh(true);
            } else {
                throw new IllegalArgumentException("UNKNOWN_ACTION");
            }
        } catch (Exception error) {
            if (presentationAction) replyPresentation(callback, false, known(error.getMessage()));
            else if (viewerRequestId != null) {
                LiveViewerController.reply(callback, viewerRequestId, false, known(error.getMessage()), "STOPPED");
            } else reply(callback, false, known(error.getMessage()));
        }
    }

    /**
     * True when the host has reported an interruption or the system audio mode is anything other
     * than MODE_NORMAL, for example during a phone or VoIP call.
     */
    private boolean audioBusy() {
        if (!hostAudioInterruptions.isEmpty()) return true;
        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.getMode() != AudioManager.MODE_NORMAL;
    }

    /**
     * Both flags must be real JSON booleans; a string such as "true" is rejected. The result is
     * {microphone, camera}.
     */
    private static boolean[] captureValues(JSONObject policy) {
        if (policy == null || !(policy.opt("microphoneEnabled") instanceof Boolean)
                || !(policy.opt("cameraEnabled") instanceof Boolean)) {
            throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        }
        return new boolean[]{policy.optBoolean("microphoneEnabled"),
                policy.optBoolean("cameraEnabled")};
    }

    /**
     * Only capture protocol version 1 is understood; a missing or non-integer value fails inside
     * integer() as INVALID_CAPTURE_POLICY.
     */
    private static void captureVersion(JSONObject request) {
        if (integer(request, "captureProtocolVersion") != 1) {
            throw new IllegalArgumentException("UNSUPPORTED_CAPTURE_PROTOCOL");
        }
    }

    /**
     * Accepts only whole, non-negative numbers up to 2^53 - 1, the largest integer a JavaScript
     * number holds exactly. 3 and 3.0 pass; 3.5, -1, NaN, a string or a missing field fail with
     * INVALID_CAPTURE_POLICY.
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

    /**
     * The page confirms a media state. When capture accepts it and the operation generation moves
     * forward, state tied to the old operation is carried over (audio confirmation, camera facing
     * check) or cleared (stats, audio evidence), and a capture still waiting for recovery is
     * reported to the server again.
     */
    private void acknowledgeMedia(JSONObject request, Response callback) {
        if (!captureProtocol || (session == null && !previewOnly)) {
            throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
        }
        captureVersion(request);
        long before = capture.operation();
        boolean accepted = capture.acknowledge(integer(request, "operationGeneration"),
                integer(request, "mediaStateRevision"), integer(request, "controllerEpoch"));
        if (accepted && capture.operation() != before) {
            invalidateFirstStats();
            migrateAudioConfirmation(before);
            clearCaptureAudioEvidence();
            rearmCameraFacingCheck(before);
            if (negativeCurrent(generation, capture.operation(), capture.deadline())) {
                observeHealth("INTERRUPTED");
            }
        }
        // A pending resume follows the operation forward so that publishPhase can still match it
        // through resumeCurrent.
        if (accepted && resumeRequested && resumeOperation == before) {
            resumeOperation = capture.operation();
        }
        reply(callback, accepted, accepted ? "OK" : "STALE_MEDIA_STATE");
    }

    /**
     * Starts a local-only preview under the capture protocol: it takes an RTC ticket, creates the
     * engine with publishing and audio capture off, and asks for permissions. The stored callback
     * is answered once the permissions are settled.
     */
    private void preparePreview(JSONObject request, Response callback) throws Exception {
        if (session != null || previewOnly) throw new IllegalStateException("LIVE_BUSY");
        String requestedPreparation = request.optString("preparationId");
        if (!requestedPreparation.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("INVALID_PREPARATION");
        }
        captureVersion(request);
        long operation = integer(request, "operationGeneration");
        boolean[] values = captureValues(request.optJSONObject("initialCapturePolicy"));
        // Busy audio blocks a preview only when its policy turns the microphone on.
        if (values[0] && audioBusy()) throw new IllegalStateException("AUDIO_IN_USE");
        viewer.stop("PREPARATION_START");
        rtcTicket = RTC.acquire();
        preparationId = requestedPreparation;
        previewOnly = true;
        captureProtocol = true;
        // A preview has no server state, so revision and epoch start at 0.
        capture.begin(values[0], values[1], operation, 0, 0);
        layout(request.optJSONObject("frame"));
        beginFirstFailure();
        // Preview keeps the engine local only: no audio or video is published.
        audioCall(1, 1, 0,
                (engine = AliRtcEngine.getInstance(activity.getApplicationContext()))
                        .publishLocalAudioStream(false));
        // Local video stays off until applyCapture opens the camera for the policy.
        engine.publishLocalVideoStream(false);
        engine.enableLocalVideo(false);
        audioCall(1, 3, 0,
                engine.stopAudioCapture());
        startCallback = callback;
        requestCapturePermissions();
    }

    /**
     * Applies a new capture policy from the page and, for resumeCapture, also asks for recovery. A
     * missing revision or epoch defaults to the current one, but an explicit epoch must match.
     * Sources being turned off are stopped on the engine before the policy is recorded, and a
     * failed stop ends the session.
     */
    private void controlCapture(JSONObject parameters, Response response, boolean resume)
        throws Exception {
        if (!captureProtocol || (session == null && !previewOnly)) {
            throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
        }
        captureVersion(parameters);
        boolean[] policy = captureValues(parameters.optJSONObject("capturePolicy"));
        long operation = integer(parameters, "operationGeneration");
        // Omitted fields fall back to the current values, so an older page that sends only the
        // operation generation still passes the version checks below.
        long revision = parameters.has("mediaStateRevision")
            ? integer(parameters, "mediaStateRevision") : capture.revision();
        long epoch = parameters.has("controllerEpoch")
            ? integer(parameters, "controllerEpoch") : capture.epoch();
        if (epoch != capture.epoch())
            throw new IllegalStateException("STALE_CONTROLLER_EPOCH");
        if (resume && !hostAudioInterruptions.isEmpty())
            throw new IllegalStateException("AUDIO_IN_USE");
        // In the background the page may only turn sources off; turning on a source that is not
        // already on needs the foreground.
        if (!foreground && ((policy[0] && !capture.microphone())
            || (policy[1] && !capture.camera())))
            throw new IllegalStateException("CAPTURE_REQUIRES_FOREGROUND");
        cancelCameraFacingCheck();
        if (diagnostics != null) diagnostics.controlWindow();
        // Increasing the source version makes any stats samples or facing checks already in flight
        // for the old source stale.
        captureSourceVersion++;
        invalidateFirstStats();
        // microphoneCaptured is cleared even when a call failed, because the session is stopped
        // right after.
        if (!policy[0] && engine != null && microphoneCaptured) {
            int publish = audioCall(2, 1, 0, engine.publishLocalAudioStream(false));
            int stop = audioCall(2, 3, 0, engine.stopAudioCapture());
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
        // capture.command decides whether this command is newer than the state it holds; a moved
        // operation generation invalidates stats and audio evidence tied to the old one.
        long was = capture.operation();
        boolean applied = capture.command(policy[0], policy[1], operation,
            revision, epoch);
        if (capture.operation() != was) {
            invalidateFirstStats();
            clearCaptureAudioEvidence();
        }
        // A stale command re-runs applyCapture against the policy capture still holds, unless
        // capture is interrupted, and the page learns its state was outdated.
        if (!applied) {
            if (!capture.interrupted()) applyCapture(false);
            reply(response, false, "STALE_MEDIA_STATE");
            return;
        }
        // capture.resume, given the current time, decides whether the recovery deadline still
        // allows a resume; the operation is recorded so publishPhase can confirm the recovery
        // later.
        if (resume) {
            if (!foreground || !capture.resume(System.currentTimeMillis())) {
                reply(response, false, "RECOVERY_EXPIRED");
                return;
            }
            resumeRequested = true;
            resumeOperation = capture.operation();
        }
        // A command during an interruption is stored but not applied; only a resume brings capture
        // back.
        if (capture.interrupted() && !resume) {
            reply(response, true, "INTERRUPTED");
            return;
        }
        // In the background capture is applied without a permission request; the reply says OK
        // only while background media continues.
        if (!foreground) {
            applyCapture(false);
            reply(response, true, backgroundMediaActive
                ? "OK" : "INTERRUPTED");
            return;
        }
        requestCapturePermissions();
        // PROCESSING tells the page a permission dialog is open and capture will be applied after
        // the result.
        reply(response, true, permissionPending ? "PROCESSING" : "OK");
    }

    /**
     * Asks only for permissions the current policy needs and lacks. At most one request is
     * outstanding: permissionPending blocks another, and permissionOperation records the operation
     * it served so permissionsResult can detect a policy change in between.
     */
    private void requestCapturePermissions() {
        // Dialogs need the foreground; the request is deferred and onResume repeats it when
        // permissionNeedsForeground is set.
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
            if (!permissionPending) {
                permissionPending = true;
                permissionOperation = capture.operation();
                activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
            }
            return;
        }
        // With every permission present, a session that has a grant but never joined (channel
        // still empty) is initialized; otherwise capture is applied and a waiting preview callback
        // is answered.
        if (session != null && !joined && grant != null && channel.isEmpty()) initialize();
        else {
            applyCapture(resumeRequested);
            if (previewOnly) {
                reply(startCallback, true, "OK");
                startCallback = null;
            }
        }
    }

    /**
     * Brings the engine in line with the capture policy, changing only what differs from the last
     * applied state (appliedMicrophone, appliedCamera, appliedVideoPublishing). allowRecovery lets
     * an interrupted capture be applied again during a resume. Audio comes first and a failure
     * there stops the session; video then runs the placeholder, stops video, or opens the camera.
     */
    private void applyCapture(boolean allowRecovery) {
        if (engine == null || !captureProtocol) return;
        if (!authorized()) {
            stop("ACCOUNT_OR_PAGE_CHANGED", true);
            return;
        }
        // Capture is allowed in the foreground, or in the background while the microphone service
        // is ready for this session. For example, backgrounded with the service ready and no
        // interruption gives canCapture true, but enableCamera stays false because the camera
        // needs the foreground.
        boolean canCapture = (foreground || (backgroundMediaActive
            && LiveMicrophoneService.ready(session))) && (!capture.interrupted() || allowRecovery);
        boolean enableMicrophone = canCapture && capture.microphone();
        boolean enableCamera = canCapture && foreground && capture.camera();
        // Video is published whenever capture is allowed outside a preview, even with the camera
        // off, because the placeholder then supplies frames.
        boolean publishVideo = !previewOnly && canCapture;
        // The first apply after a reset (captureApplied false) counts as a change for both audio
        // and video, so every engine call runs once.
        boolean audioChanged = !captureApplied || enableMicrophone != appliedMicrophone;
        boolean videoChanged = !captureApplied || enableCamera != appliedCamera
            || publishVideo != appliedVideoPublishing || cameraDrainPending;
        // Confirmation is needed only for a microphone turned back on after capture was already
        // applied; the first apply needs none.
        boolean confirmAudio = captureApplied && !appliedMicrophone
            && enableMicrophone && audioChanged;
        long cameraVersion = captureSourceVersion;
        // A new source version marks stats and facing checks for the old video source as stale.
        if (videoChanged) cameraVersion = ++captureSourceVersion;
        if (videoChanged) {
            invalidateFirstStats();
            cancelCameraFacingCheck();
        }
        // The microphone service starts only for published sessions in the foreground, so that
        // audio can go on after onPause.
        if (enableMicrophone && !previewOnly && foreground) {
            LiveMicrophoneService.start(activity.getApplicationContext(), session);
        }
        // Reported to the page and server while the camera is wanted but held off because the app
        // is in the background with audio continuing.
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
        // Resetting this makes the next PUBLISHING health report go out at once instead of waiting
        // 2000 ms from the last one.
        lastHealthSent = 0L;
        int audioPublish = 0;
        int audioCapture = 0;
        if (audioChanged) {
            audioPublish = audioCall(3, 1, !previewOnly && enableMicrophone ? 1 : 0,
                engine.publishLocalAudioStream(!previewOnly && enableMicrophone));
            audioCapture = enableMicrophone ? audioCall(3, 2, 1, engine.startAudioCapture())
                : audioCall(3, 3, 0, engine.stopAudioCapture());
            // The microphone counts as captured only when both the publish call and the capture
            // call returned 0.
            microphoneCaptured = enableMicrophone && audioPublish == 0 && audioCapture == 0;
        }
        if (audioPublish != 0 || audioCapture != 0) {
            stop("CAPTURE_FAILED", true);
            return;
        }
        // The applied state is recorded only after audio succeeded; video failures below stop the
        // session instead of rolling this back.
        captureApplied = true;
        appliedMicrophone = enableMicrophone;
        appliedCamera = enableCamera;
        appliedVideoPublishing = publishVideo;
        // The confirmation is armed for the current operation, session, media generation and
        // source, with a five-second deadline on the elapsed-time clock; fresh audio stats clear
        // it.
        if (confirmAudio && !previewOnly && !audioPublishBanned
            && microphoneCaptured && audioPermission()) {
            audioConfirmationOperation = capture.operation();
            audioConfirmationOwner = generation;
            audioConfirmationMedia = mediaGeneration;
            audioConfirmationSource = captureSourceVersion;
            audioConfirmationDeadline = SystemClock.elapsedRealtime() + 5_000L;
            readiness.audioConfirmation(true);
        }
        // With no video change the camera and placeholder stay as they are.
        if (!videoChanged) {
            finishCapture(enableMicrophone, enableCamera);
            return;
        }
        // Camera off: the facing is saved, local video and preview stop, and then video is either
        // published from the placeholder or, in a preview or without capture, not published at
        // all.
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
            // Frames must keep flowing while the camera is off, so video is published and the
            // placeholder starts if it is not already running.
            if (!previewOnly && canCapture) {
                if (engine.publishLocalVideoStream(true) != 0) {
                    stop("CAPTURE_FAILED", true);
                    return;
                }
                // Placeholder failures arrive later and interrupt capture instead of stopping the
                // session.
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
            // While placeholder frames are running or a drain is pending, the camera opens only
            // after placeholder.afterStop fires. The posted task is dropped if the engine or
            // source version changed meanwhile, and cameraDrainPending makes the next applyCapture
            // treat video as changed even when the flags match.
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
            // With no placeholder in use the camera opens at once, and finishCapture below checks
            // the result.
            placeholder.stop();
            openInternalCamera();
        }
        finishCapture(enableMicrophone, enableCamera);
    }

    /**
     * Checked live each time, since the user can revoke the permission while the app runs.
     */
    final boolean audioPermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears the audio evidence time together with the readiness audio samples, so old audio
     * cannot count for a new source.
     */
    private void clearCaptureAudioEvidence() {
        audioEvidenceAt = 0L;
        readiness.resetAudioSamples();
    }

    /**
     * Resets every field of the pending confirmation and tells readiness that none is pending.
     */
    final void clearAudioConfirmation() {
        audioConfirmationOperation = -1L;
        audioConfirmationDeadline = 0L;
        audioConfirmationSource = 0L;
        audioConfirmationMedia = 0L;
        audioConfirmationOwner = 0L;
        readiness.audioConfirmation(false);
    }

    /**
     * The confirmation holds only while it is before its deadline, belongs to the same session,
     * engine and source, and the microphone is still applied, captured, permitted and not banned,
     * with no interruption or open permission dialog.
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
     * When the operation generation moves forward, a confirmation that is still valid follows it
     * to the new operation; one that is no longer valid is dropped.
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
     * Switches the engine back to its own camera source, restores the saved facing, turns on local
     * video and binds a render texture. cameraCaptured is true only if the capture, publish and
     * preview calls all returned 0; a view config failure is only recorded, and a facing check is
     * armed against the restored direction.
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
        // Read before restoring so the facing check compares against the direction that was asked
        // for.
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
        // A text label, shown while the camera was off, is replaced by a render texture; an
        // existing TextureView is reused.
        if (!(localView instanceof TextureView)) {
            if (localView != null) surface.removeView(localView);
            localView = engine.createRenderTextureView(activity);
            surface.addView(localView);
        }
        // The view config result is reported to first-failure diagnostics below, and a failure
        // raises critical event 8, but it does not stop the session.
        int configure = engine.setLocalViewConfig(canvas(localView),
            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        int capture = engine.enableVideoCapture(true);
        // A preview opens the camera without publishing it.
        int publish = engine.publishLocalVideoStream(!previewOnly);
        int preview = engine.startPreview();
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
     * Key that ties a saved camera facing to one session generation or one preview preparation;
     * session "abc" at generation 3 gives "abc:3". An empty key means nothing may be saved.
     */
    private String cameraIdentity() {
        if (session != null) return session + ":" + generation;
        if (previewOnly && !preparationId.isEmpty()) return "preview:" + preparationId;
        return "";
    }

    /**
     * Saves the engine's current facing only when the camera really captures for a known, current
     * identity. Otherwise it records just the numbered reason (1 no identity up to 10 stale
     * generation). Only rear or front are saved; any other value records reason 11.
     */
    private void rememberCameraDirection() {
        String identity = cameraIdentity();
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
        if (direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR
            || direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT) {
            savedCameraDirection = direction;
            savedCameraIdentity = identity;
        }
    }

    /**
     * Forgets the saved facing when the identity changed, for example after a new session began,
     * so a facing from an earlier session is never restored.
     */
    private AliRtcEngine.AliRtcCameraDirection rememberedCameraDirection() {
        if (!savedCameraIdentity.equals(cameraIdentity())) {
            savedCameraDirection = null;
            savedCameraIdentity = "";
        }
        return savedCameraDirection;
    }

    /**
     * Returns 0 when nothing is saved, and -1 when a facing is saved but the context no longer
     * allows camera changes. Otherwise it returns the engine's result for applying the capturer
     * config with the saved facing at CAMERA_FPS.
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
        config.fps = CAMERA_FPS;
        config.cameraDirection = saved;
        int result = engine.setCameraCapturerConfiguration(config);
        facingRecord(2, saved, null, result, 0);
        return result;
    }

    /**
     * Only rear and front count; null or any other direction value is treated as not readable.
     */
    private static boolean validCameraDirection(AliRtcEngine.AliRtcCameraDirection direction) {
        return direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR
            || direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT;
    }

    /**
     * Encodes a facing for diagnostics: 1 rear, 2 front, 0 anything else including null.
     */
    private static int cameraDirectionNumber(AliRtcEngine.AliRtcCameraDirection direction) {
        return direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR ? 1
            : direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT ? 2 : 0;
    }

    /**
     * A facing check polls every 250 ms, at most 8 times and for at most 2000 ms. 8 times 250 ms
     * equals the window, so either limit can end a check.
     */
    private static final long CAMERA_FACING_WINDOW_MS = 2_000L;
    private static final int CAMERA_FACING_ATTEMPTS = 8;
    private static final long CAMERA_FACING_POLL_MS = 250L;

    /**
     * Snapshot of the context when a check is created; the final fields are copied from the
     * controller at construction. attempts and corrected carry over when a check is re-armed for a
     * new operation.
     */
    private final class CameraFacingAttempt {
        final AliRtcEngine.AliRtcCameraDirection requested;
        final AliRtcEngine target = engine;
        final String identity = cameraIdentity();
        final long owner = generation;
        final long media = mediaGeneration;
        final long source = captureSourceVersion;
        final long deadline = SystemClock.elapsedRealtime() + CAMERA_FACING_WINDOW_MS;
        int attempts;
        boolean corrected;

        CameraFacingAttempt(AliRtcEngine.AliRtcCameraDirection requested) {
            this.requested = requested;
        }

        /**
         * Uses the elapsed-time clock, so wall-clock changes cannot stretch or cut the window.
         */
        boolean withinDeadline() {
            return SystemClock.elapsedRealtime() < deadline && attempts < CAMERA_FACING_ATTEMPTS;
        }
    }

    /**
     * Step numbers as used here: 1 remember, 2 restore, 3 observe, 4 corrective switch, 5 observe
     * after correction or end of the check, 6 source switch. The flag is 1 when a saved facing
     * belongs to the current identity.
     */
    private void facingRecord(int step, AliRtcEngine.AliRtcCameraDirection requested,
                              AliRtcEngine.AliRtcCameraDirection actual, int error, int reason) {
        LivePublishDiagnostics records = diagnostics;
        if (records == null) return;
        records.record(LivePublishDiagnostics.Event.CAMERA_FACING, step,
                capture.operation(), mediaGeneration, captureSourceVersion,
                cameraDirectionNumber(requested), cameraDirectionNumber(actual),
                !savedCameraIdentity.isEmpty() && savedCameraIdentity.equals(cameraIdentity()) ? 1 : 0,
                error, reason);
    }

    /**
     * Increasing the serial invalidates every check already built, even one whose runnable is
     * running or about to post itself again.
     */
    private void cancelCameraFacingCheck() {
        cameraFacingSerial += 1L;
        if (cameraFacingPending != null) main.removeCallbacks(cameraFacingPending);
        cameraFacingPending = null;
    }

    /**
     * The check starts one poll interval later and is bound to the current operation generation.
     */
    private void scheduleCameraFacingCheck(AliRtcEngine.AliRtcCameraDirection requested) {
        cancelCameraFacingCheck();
        cameraFacingPending = new CameraFacingCheck(
                new CameraFacingAttempt(requested), capture.operation());
        main.postDelayed(cameraFacingPending, CAMERA_FACING_POLL_MS);
    }

    /**
     * When the operation generation moves forward while a check is still in the same context and
     * window, the same attempt continues in a new check bound to the new operation; otherwise the
     * old check lapses on its own.
     */
    private void rearmCameraFacingCheck(long operation) {
        if (!(cameraFacingPending instanceof CameraFacingCheck)) return;
        CameraFacingCheck existing = (CameraFacingCheck) cameraFacingPending;
        if (existing.operation != operation
                || !existing.contextCurrent()
                || !existing.attempt.withinDeadline()) return;
        CameraFacingAttempt attempt = existing.attempt;
        cancelCameraFacingCheck();
        cameraFacingPending = new CameraFacingCheck(attempt, capture.operation());
        main.postDelayed(cameraFacingPending, CAMERA_FACING_POLL_MS);
    }

    /**
     * Makes sure a local view exists, updates the layout, stamps the health time, and fails the
     * session if a requested source did not start. A preview that started announces PREVIEW.
     */
    private void finishCapture(boolean microphone, boolean camera) {
        if (engine == null) return;
        if (localView == null) {
            localView = label("摄像头已关闭");
            surface.addView(localView);
        }
        // INVISIBLE rather than GONE keeps the camera view's layout space while the camera is off;
        // a label stays shown.
        localView.setVisibility(camera || !(localView instanceof TextureView) ? View.VISIBLE : View.INVISIBLE);
        position();
        healthAt = System.currentTimeMillis();
        if ((microphone && !microphoneCaptured) || (camera && !cameraCaptured)) {
            emit("FAILED", "CAPTURE_FAILED");
            observeHealth("FAILED");
            stop("CAPTURE_FAILED", true);
        } else if (previewOnly) {
            emit("PREVIEW", "OK");
        }
    }

    /**
     * Each of microphone and camera reports, in this order: INTERRUPTED, OFF_BY_USER, PREVIEW,
     * then PUBLISHING or STARTING when captured and FAILED when not. A camera that is on and
     * captured during STARTING reports STARTING.
     */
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

    /**
     * Adds the capture protocol fields to a reply or event; sessionId is added only while a
     * session exists.
     */
    private JSONObject captureReceipt(JSONObject receipt) throws Exception {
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

    /**
     * Reports native capture health to the device endpoint, only for device-bound sessions while
     * the executor is running. The body is built on main from the current state, and the call runs
     * on the network thread with copies of origin, id and token, so a later stop cannot change
     * them. Failures are only recorded and never stop or interrupt the session.
     */
    private void observeHealth(String state) {
        if (deviceId.isEmpty() || deviceToken.isEmpty() || session == null || network.isShutdown()) return;
        try {
            // Both the reported state and readiness must say PUBLISHING; each source flag also
            // needs that source to be captured.
            boolean publishing = "PUBLISHING".equals(state)
                    && "PUBLISHING".equals(readiness.phase());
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
            // Copied into locals because the lambda runs on the network thread after these fields
            // may have been cleared.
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
                    // A successful PUBLISHING report made during a resume clears resumeRequested,
                    // but only if the session and operation are still current when the result
                    // comes back to main.
                    if (retry && publishing) {
                        main.post(() -> {
                            if (policy.current(lifecycle) && capture.resumeCurrent(operation)) {
                                resumeRequested = false;
                            }
                        });
                    }
                    return;
                } catch (Exception failure) {
                    // Failure classes recorded: 1 revoked, 3 invalid grant, 5 stale generation, 6
                    // stale health, 2 any other media failure, 4 any other exception.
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
        // The deadline passed in must equal the live one, so a newer interruption with a fresh
        // deadline is not taken for this one; an expired grant also ends the wait.
        long now = System.currentTimeMillis();
        return policy.current(lifecycle) && !closed && captureProtocol && session != null
                && trusted.getAsBoolean()
                && capture.interrupted() && !resumeRequested
                && !microphoneCaptured && !cameraCaptured
                && capture.resumeCurrent(operation)
                && capture.deadline() == deadline && deadline > now
                && (expiresAt <= 0L || now < expiresAt);
    }

    /**
     * Suspends capture without ending the session: local capture and publishing stop, audio focus
     * is given up, the page and server hear INTERRUPTED, and a timer stops the session with
     * RECOVERY_EXPIRED if nothing recovers by the deadline. Outside the capture protocol or
     * without a session, an interruption is a plain stop.
     */
    final void interrupted(String reason) {
        if (!captureProtocol || session == null) {
            stop(reason, true);
            return;
        }
        // A repeat while already interrupted does nothing, but an interruption during a resume
        // starts a new one with a new deadline.
        if (capture.interrupted() && !resumeRequested) return;
        firstCritical(3, firstReason(reason));
        cancelCameraFacingCheck();
        rememberCameraDirection();
        long now = System.currentTimeMillis();
        // capture.interrupt stamps the interruption and sets the recovery deadline read below.
        capture.interrupt(now);
        resumeRequested = false;
        permissionPending = false;
        cameraSuspendedForBackground = false;
        backgroundMediaActive = false;
        captureSourceVersion += 1L;
        invalidateFirstStats();
        captureApplied = false;
        firstPreviewBound = 0;
        clearAudioConfirmation();
        clearCaptureAudioEvidence();
        placeholder.stop();
        if (engine != null) {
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
        // The timer checks the deadline again because a resume or newer interruption may have
        // replaced it. Math.max keeps the delay at least 1 ms when the deadline is already due.
        main.postDelayed(() -> {
            if (!policy.current(lifecycle) || !capture.interrupted()
                    || capture.deadline() != deadline
                    || System.currentTimeMillis() < deadline) return;
            stop("RECOVERY_EXPIRED", true);
        }, Math.max(1L, deadline - now));
    }

    /**
     * Fetches a fresh grant; polling prevents overlapping requests. Device-bound sessions use the
     * device refresh endpoint with an empty body, others the native endpoint with the token. Back
     * on main, results from an older generation are dropped.
     */
    final void refresh(boolean start) {
        if (session == null || closed || polling) return;
        // A background session whose microphone service has stopped is interrupted first, and
        // polling continues so the grant stays fresh during recovery.
        if (backgroundMediaActive && !LiveMicrophoneService.ready(session)) {
            interrupted("BACKGROUND_SERVICE_STOPPED");
            schedulePoll();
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
        // Set before queuing and cleared only by the posted result or by stop(), so one request is
        // in flight at a time.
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
                // The device endpoint is picked from deviceId on the network thread; stop() clears
                // it, but the stale result is then dropped by the generation check on main.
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
                    // The first fetch, a revocation or an expired grant stops the session. With
                    // expiresAt at 0 the time check always passes, so every failure before a grant
                    // is stored also stops. Other failures emit RECONNECTING and retry on the next
                    // poll.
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
                    // Device endpoints may leave out the mode; such grants are treated as video.
                    if (!deviceId.isEmpty() && !nextGrant.has("mode")) {
                        nextGrant.put("mode", "VIDEO");
                    }
                    validate(nextGrant);
                    grant = nextGrant;
                    expiresAt = nextGrant.getLong("expiresAt");
                    // Capture-protocol grants must carry the same controller epoch. Their health
                    // and operation generations are passed to capture, and stats tied to an
                    // operation that changed are dropped.
                    if (captureProtocol) {
                        if (integer(nextGrant, "controllerEpoch") != capture.epoch()) throw new IllegalArgumentException();
                        long previousHealth = capture.health();
                        long previousOperation = capture.operation();
                        capture.seedHealth(integer(nextGrant, "nativeHealthGeneration"));
                        capture.seedOperation(integer(nextGrant, "operationGeneration"));
                        if (capture.operation() != previousOperation) {
                            invalidateFirstStats();
                        }
                        boolean novelHealth = capture.health() != previousHealth
                                || capture.operation() != previousOperation;
                        // A pending resume follows the operation if the grant moved it.
                        if (resumeRequested && resumeOperation == previousOperation) {
                            resumeOperation = capture.operation();
                        }
                        JSONObject media = nextGrant.optJSONObject("initialMedia");
                        if (media == null) throw new IllegalArgumentException();
                        boolean[] values = captureValues(media);
                        // The server can only narrow the policy: a source stays on only when both
                        // the local policy and initialMedia enable it. If one turns off, the
                        // operation moves forward by one; for example, a local camera on with
                        // initialMedia camera false gives camera off at operation n + 1.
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
                            rearmCameraFacingCheck(previousOperation);
                        }
                        // Only a narrowing changes the live engine here; an unchanged policy
                        // leaves capture alone.
                        if (changed && engine != null) applyCapture(false);
                        if (novelHealth && negativeCurrent(lifecycle, capture.operation(), capture.deadline())) {
                            observeHealth("INTERRUPTED");
                        }
                    }
                    // The placeholder is refreshed for every valid grant, before the first join as
                    // well.
                    loadPlaceholder(nextGrant);
                    // The first grant goes to permission handling, which then initializes the
                    // engine; later grants go to apply().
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

    /**
     * Rejects simulation grants and checks session, channel, user and expiry through
     * LiveSessionPolicy. The mode must be AUDIO or VIDEO, the token 1 to 4096 characters, and
     * there may be at most 8 peers, each with a 1 to 64 character id of letters, digits,
     * underscore or dash.
     */
    private void validate(JSONObject candidate) throws Exception {
        if (candidate == null || candidate.optBoolean("simulation")) throw new IllegalArgumentException();
        if (!LiveSessionPolicy.validGrant(session, candidate.optString("sessionId"),
                candidate.optString("channelId"), candidate.optString("userId"),
                candidate.optLong("expiresAt"), System.currentTimeMillis())) {
            throw new IllegalArgumentException();
        }
        if (!"AUDIO".equals(candidate.optString("mode")) && !"VIDEO".equals(candidate.optString("mode"))) throw new IllegalArgumentException();
        String token = candidate.optString("token");
        if (token.isEmpty() || token.length() > 4096) throw new IllegalArgumentException();
        JSONArray peers = candidate.optJSONArray("peers");
        if (peers == null || peers.length() > 8) throw new IllegalArgumentException();
        for (int i = 0; i < peers.length(); i++) {
            String userId = peers.getJSONObject(i).optString("userId");
            if (!userId.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException();
        }
    }

    /** AliRTC error codes that concern remote subscriptions only; the session goes on. */
    private static final int RTC_SUBSCRIBE_FAILED=0x01010551, RTC_SUBSCRIBE_STREAM_FAILED=0x01010552;
    /** An AliRTC subscription error that also calls for a check of the connection. */
    private static final int RTC_SUBSCRIBE_CONNECTION_FAILED=0x01010550;

    /**
     * Legacy sessions always need the microphone and need the camera only for VIDEO grants; with
     * both present the engine is initialized at once.
     */
    private void requestPermissions() {
        if (captureProtocol) {
            requestCapturePermissions();
            return;
        }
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
                : new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
    }

    /**
     * Handles results for this controller's request code only while a request is outstanding and a
     * session or preview exists. Under the capture protocol, refused sources are turned off in a
     * new operation instead of failing the session, and PERMISSION_DENIED is emitted.
     */
    public void permissionsResult(int code) {
        if (code != PERMISSION_REQUEST || !permissionPending || (session == null && !previewOnly)) return;
        permissionPending = false;
        if (captureProtocol) {
            if (!foreground) {
                permissionNeedsForeground = true;
                return;
            }
            if (capture.interrupted() && !resumeRequested) return;
            // If the policy moved on while the dialog was open, the answer may not cover the
            // current sources, so permissions are asked for again.
            if (permissionOperation != capture.operation()) {
                requestCapturePermissions();
                return;
            }
            boolean micPermitted = capture.microphone()
                    && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean camPermitted = capture.camera()
                    && activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            // For example, microphone and camera wanted but only the microphone granted gives a
            // new operation with the camera off.
            if (micPermitted != capture.microphone() || camPermitted != capture.camera()) {
                capture.command(micPermitted, camPermitted, capture.operation() + 1, capture.revision(), capture.epoch());
                invalidateFirstStats();
                emit("FAILED", "PERMISSION_DENIED");
            }
            if (session != null && !joined) {
                // Clearing expiresAt skips the expiry check so refresh(true) fetches a new grant
                // before initializing; a joined session or a preview applies capture and answers
                // the waiting callback instead.
                expiresAt = 0;
                refresh(true);
            } else {
                applyCapture(resumeRequested);
                reply(startCallback, true, "OK");
                startCallback = null;
            }
            return;
        }
        // Legacy sessions need the page still trusted and every permission their mode uses;
        // otherwise they stop with PERMISSION_DENIED.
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

    /**
     * Creates and configures the engine for the current grant and joins the channel. Listener
     * callbacks capture the generation, the new media generation and this engine instance, and
     * current() drops events from any other combination. Setup calls go through setupCall, so a
     * nonzero SDK result stops the session with MEDIA_SETUP_FAILED, and any exception stops it
     * with MEDIA_SDK_UNAVAILABLE.
     */
    private void initialize() {
        if (session == null || !foreground || !trusted.getAsBoolean()) {
            stop("ACCOUNT_OR_PAGE_CHANGED", true);
            return;
        }
        try {
            if (audioBusy() && (!captureProtocol || capture.microphone())) { stop("AUDIO_IN_USE", true); return; }
            long current = generation;
            // A new media generation makes every callback and timer of a previous engine stale.
            long media = ++mediaGeneration;
            invalidateFirstStats();
            if (diagnostics == null) diagnostics = new LivePublishDiagnostics(SystemClock::elapsedRealtime, value -> Log.i("AppLiveMedia", value), true, captureDiagnosticsRequested);
            beginFirstFailure();
            LivePublishDiagnostics observation = diagnostics;
            if (rtcTicket == null) rtcTicket = RTC.acquire();
            AliRtcEngine created = AliRtcEngine.getInstance(activity.getApplicationContext());
            engine = created;
            // Numbers audio events in arrival order on the SDK thread, so diagnostics can order
            // them after they are posted.
            AtomicLong audioSequence = new AtomicLong();
            captureApplied = false;
            clearAudioConfirmation();
            audioPublishBanned = false;
            // mediaVideo fixes the mode for this engine; apply() replaces the engine when a grant
            // changes it.
            boolean video = mediaVideo = "VIDEO".equals(grant.optString("mode"));
            readiness.begin(video);
            if (captureProtocol) readiness.requirements(capture.microphone(), true, capture.camera());
            emittedPhase = "CONNECTING";
            audioEvidenceAt = 0;
            connectionReady = true;
            connectionReconciled = false;
            connectionVersion++;
            subscriptions.begin(media);
            // Remote streams are not subscribed automatically; LiveRemoteSubscriptions subscribes
            // only authorized peers.
            engine.setDefaultSubscribeAllRemoteAudioStreams(false);
            engine.setDefaultSubscribeAllRemoteVideoStreams(false);
            engine.setChannelProfile(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive);
            engine.setClientRole(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkInteractive);
            engine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
                // Both join callback overloads lead to the same handler; which one the SDK calls
                // does not matter.
                @Override public void onJoinChannelResult(int result, String channel, int elapsed) {
                    main.post(() -> joined(current, media, created, result, channel));
                }
                @Override public void onJoinChannelResult(int result, String channel, String uid, int elapsed) {
                    main.post(() -> joined(current, media, created, result, channel));
                }
                @Override public void OnLocalAudioStateChanged(int state) {
                    // The operation is read on the SDK thread when the event fires, so the posted
                    // task can tell whether capture moved on since.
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
                    long sourceVersion = captureSourceVersion;
                    long sequence = audioSequence.incrementAndGet();
                    main.post(() -> {
                        boolean fresh = current(current, media, created)
                                && (!captureProtocol || capture.resumeCurrent(operation));
                        // Only a device exception for the current source is recorded as a critical
                        // first-failure event; all of them go to the diagnostics log.
                        if (fresh && sourceVersion == captureSourceVersion) {
                            firstDeviceType = deviceCode;
                            firstCritical(1, errorCodeValue);
                        }
                        observation.record(LivePublishDiagnostics.Event.AUDIO_DEVICE_EXCEPTION, deviceCode, errorCodeValue, sequence, operation, capture.operation(), media, fresh ? 1L : 0L);
                    });
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel) {
                    audio(oldState, newState, elapsed, channel, null);
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    audio(oldState, newState, elapsed, channel, reason);
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel) {
                    // Track-aware overloads count only microphone audio, so other audio tracks do
                    // not change the publish state.
                    if (mic(track)) audio(oldState, newState, elapsed, channel, null);
                }
                @Override public void onAudioPublishStateChanged(AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    if (mic(track)) audio(oldState, newState, elapsed, channel, reason);
                }
                private void audio(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    publishState(current, media, created, observation, false, channel, state(oldState), state(newState), elapsed, reason == null ? -1 : reason.getValue());
                }
                @Override public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel) {
                    video(oldState, newState, elapsed, channel, null);
                }
                @Override public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    video(oldState, newState, elapsed, channel, reason);
                }
                private void video(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapsed, String channel, AliRtcEngine.AliRtcPublishStateChangedReason reason) {
                    publishState(current, media, created, observation, true, channel, state(oldState), state(newState), elapsed, reason == null ? -1 : reason.getValue());
                }
                @Override public void onAudioSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                    subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.AUDIO, oldState, newState, channel);
                }
                @Override public void onAudioSubscribeStateChanged(String uid, AliRtcEngine.AliRtcAudioTrack track, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                    if (mic(track)) subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.AUDIO, oldState, newState, channel);
                }
                @Override public void onVideoSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                    subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.VIDEO, oldState, newState, channel);
                }
                @Override public void onScreenShareSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState newState, int elapsed, String channel) {
                    subscriptionState(current, media, created, uid, LiveRemoteSubscriptions.Track.SCREEN, oldState, newState, channel);
                }
                @Override public void onOccurError(int code, String message) {
                    main.post(() -> {
                        if (!current(current, media, created)) return;
                        // Subscription-side errors are only recorded; they do not end the session.
                        if (code == 16974852
                                || code == RTC_SUBSCRIBE_FAILED
                                || code == RTC_SUBSCRIBE_STREAM_FAILED) {
                            observation.record(LivePublishDiagnostics.Event.SUBSCRIPTION_ERROR, code);
                            return;
                        }
                        // This subscription error may mean the connection dropped, so the status
                        // is checked instead of ending the session.
                        if (code == RTC_SUBSCRIBE_CONNECTION_FAILED) {
                            observation.record(LivePublishDiagnostics.Event.SUBSCRIPTION_ERROR, code);
                            reconcileConnection(current, media, created);
                            return;
                        }
                        // Any other RTC error ends the session with a reason that carries the
                        // code.
                        firstCritical(2, code);
                        observation.record(LivePublishDiagnostics.Event.RTC_ERROR, code);
                        stop("RTC_ERROR_" + code, true);
                    });
                }
                @Override public void onConnectionLost() {
                    // Connection callbacks read the live status from the engine instead of
                    // trusting the event order.
                    main.post(() -> { if (current(current, media, created)) connectionState(current, media, created, created.getCurrentConnectionStatus(), -1); });
                }
                @Override public void onConnectionRecovery() {
                    main.post(() -> {
                        if (current(current, media, created)) {
                            connectionState(current, media, created, created.getCurrentConnectionStatus(), -1);
                            // After a recovery the grant is fetched again at once instead of
                            // waiting for the next poll.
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
                // The stats feed: first packets and local stats move the publish phase, and fresh
                // stats are the capture evidence (videoEvidenceAt, audioEvidenceAt) that health
                // reports rest on. Evidence is posted before the phase update that reads it.
                @Override public void onFirstVideoPacketSent(String channel, AliRtcEngine.AliRtcVideoTrack track, int totalSize) {
                    if (camera(track)) packet(current, media, created, observation, true, channel, totalSize);
                }
                @Override public void onFirstAudioPacketSent(String channel, int totalSize) {
                    packet(current, media, created, observation, false, channel, totalSize);
                }
                @Override public void onRtcLocalVideoStats(AliRtcEngine.AliRtcLocalVideoStats stats) {
                    if (stats == null || !camera(stats.track)) return;
                    long operation = capture.operation();
                    long source = captureSourceVersion;
                    main.post(() -> {
                        if (!fresh(operation, source)) return;
                        if (firstVideoStatsAt == 0) firstVideoStatsAt = SystemClock.elapsedRealtime();
                        // Scaled by 125 (1000 / 8), the factor that turns kilobits into bytes.
                        firstVideoBytes = stats.sentBitrate * 125L;
                        // Only frames actually sent count as video evidence.
                        if (stats.sentFps > 0) videoEvidenceAt = System.currentTimeMillis();
                    });
                    // videoStats posts its own task with the same operation and source, so both
                    // tasks drop together if capture moved on.
                    videoStats(current, media, created, observation, operation, source, stats.captureFps, stats.encodeFps,
                            stats.sentFps, stats.captureWidth, stats.captureHeight, stats.encodeWidth, stats.encodeHeight,
                            stats.encodedFrames, stats.droppedFrames, stats.totalDroppedFrames);
                }
                @Override public void onRtcLocalAudioStats(AliRtcEngine.AliRtcLocalAudioStats stats) {
                    if (stats == null || !mic(stats.track)) return;
                    long operation = capture.operation();
                    long source = captureSourceVersion;
                    diagnostic(current, media, created, observation, LivePublishDiagnostics.Event.AUDIO_STATS,
                            stats.sentBitrate, stats.sentPackets);
                    main.post(() -> {
                        if (!fresh(operation, source)) return;
                        if (firstAudioStatsAt == 0) firstAudioStatsAt = SystemClock.elapsedRealtime();
                        firstAudioBitrate = stats.sentBitrate;
                        firstAudioPackets = stats.sentPackets;
                        // Audio evidence needs both bitrate and packets above zero and no ban.
                        if (stats.sentBitrate > 0 && stats.sentPackets > 0 && !audioPublishBanned) {
                            audioEvidenceAt = System.currentTimeMillis();
                            readiness.firstPacket(false);
                            // Fresh audio confirms a microphone that was just turned back on.
                            if (audioConfirmationOperation == capture.operation() && audioConfirmationCurrent()) clearAudioConfirmation();
                        }
                        publishPhase();
                    });
                }
                // Samples count only for the live engine and, under the capture protocol, for the
                // same operation and video source they were taken under.
                private boolean fresh(long operation, long source) {
                    return current(current, media, created) && (!captureProtocol
                            || capture.resumeCurrent(operation) && source == captureSourceVersion);
                }
            });
            // For the capture protocol a facing saved in this session is reused, so a channel
            // switch or new setup keeps the same front or rear camera.
            if (mediaVideo) {
                AliRtcEngine.AliEngineCameraCapturerConfiguration camera = new AliRtcEngine.AliEngineCameraCapturerConfiguration();
                camera.preference = AliRtcEngine.AliRtcCaptureOutputPreference.ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE;
                camera.fps = CAMERA_FPS;
                if (captureProtocol) {
                    AliRtcEngine.AliRtcCameraDirection remembered = rememberedCameraDirection();
                    if (remembered != null) camera.cameraDirection = remembered;
                }
                int value = engine.setCameraCapturerConfiguration(camera);
                if (!setupCall(LivePublishDiagnostics.Event.CAPTURE_CONFIG_CALL, value)) return;
            }
            AliRtcEngine.AliRtcVideoEncoderConfiguration encoder =
                    new AliRtcEngine.AliRtcVideoEncoderConfiguration();
            // Portrait 720x1280 at 25 fps with bitrate 1500 and a strict key frame interval of
            // 1000; the same numbers are written to the diagnostics record below.
            encoder.dimensions = new AliRtcEngine.AliRtcVideoDimensions(720, 1280);
            encoder.frameRate = 25;
            encoder.bitrate = 1500;
            encoder.orientationMode = AliRtcEngine.AliRtcVideoEncoderOrientationMode
                    .AliRtcVideoEncoderOrientationModeFixedPortrait;
            if (mediaVideo) engine.setDeviceOrientationMode(
                    AliRtcEngine.AliRtcOrientationMode.AliRtcOrientationModePortrait);
            encoder.keyFrameInterval = 1000;
            encoder.forceStrictKeyFrameInterval = true;
            if (mediaVideo) observation.record(LivePublishDiagnostics.Event.VIDEO_CONFIG_REQUEST,
                    720L, 1280L, 25L,
                    1500L, encoder.keyFrameInterval,
                    encoder.forceStrictKeyFrameInterval ? 1L : 0L);
            if (mediaVideo && !setupCall(LivePublishDiagnostics.Event.ENCODER_CALL,
                    engine.setVideoEncoderConfiguration(encoder))) return;
            // applyCapture sets up audio and video from the policy and may stop the session, which
            // clears engine, hence the null check.
            if (captureProtocol) {
                applyCapture(false);
                if (engine == null) return;
            } else {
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
                    observeFirstView(result, Integer.MIN_VALUE);
                    if (!setupCall(LivePublishDiagnostics.Event.LOCAL_VIEW_CALL, result)) return;
                    int preview = engine.startPreview();
                    observeFirstView(result, preview);
                    if (!setupCall(LivePublishDiagnostics.Event.PREVIEW_CALL, preview)) return;
                    observation.videoStage(1);
                }
            }
            // Frame sampling runs only when diagnostics asked for it; if registering fails,
            // sampling is turned off and the observer removed.
            if (mediaVideo && observation.captureActive()) try {
                observeCapture(current, media, created, observation);
            } catch (Throwable ignored) {
                observation.stopCapture();
                unobserve(created);
            }
            // The screen is kept on during the session; stop() clears the flag.
            engine.enableSpeakerphone(true);
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Joining comes last, after the listeners, capture and views are set up, and polling
            // starts together with it.
            join(grant);
            schedulePoll();
        } catch (Throwable error) {
            stop("MEDIA_SDK_UNAVAILABLE", true);
        }
    }

    /**
     * -1 stands for a missing publish state.
     */
    private static int state(AliRtcEngine.AliRtcPublishState state) {
        return state == null ? -1 : state.getValue();
    }

    /**
     * Returns the result unchanged and records it. site marks the caller (1 preview or legacy
     * setup, 2 policy off, 3 applyCapture, 4 interruption) and call the engine method (1 publish,
     * 2 start capture, 3 stop capture, 5 abandon focus).
     */
    private int audioCall(int site, int call, int mode, int result) {
        LivePublishDiagnostics current = diagnostics;
        if (current != null) current.record(LivePublishDiagnostics.Event.AUDIO_CAPTURE_CALL, site, call, mode, result, capture.operation(), mediaGeneration);
        return result;
    }

    /**
     * The combined track also counts as microphone audio.
     */
    static boolean mic(AliRtcEngine.AliRtcAudioTrack track) {
        return track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic || track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackBoth;
    }

    static boolean camera(AliRtcEngine.AliRtcVideoTrack track) {
        return track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera || track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth;
    }

    /**
     * Allowed in the foreground, or in the background while the microphone service serves this
     * session; the page must be trusted and the grant unexpired, where an expiresAt of 0 means no
     * expiry known.
     */
    private boolean authorized() { return (foreground || (backgroundMediaActive && LiveMicrophoneService.ready(session))) && trusted.getAsBoolean() && (expiresAt <= 0 || System.currentTimeMillis() < expiresAt); }

    /**
     * A callback is current only for the same session generation, media generation and engine
     * instance, outside a channel switch, and while authorized.
     */
    final boolean current(long generation, long mediaGeneration, AliRtcEngine engine) {
        return policy.current(generation) && this.mediaGeneration == mediaGeneration && this.engine == engine && !switching && authorized();
    }

    /**
     * Order: preview, then interruption, then idle, then reconnecting after the join, and
     * otherwise the readiness phase.
     */
    private String phase() {
        if (previewOnly) return "PREVIEW";
        if (captureProtocol && capture.interrupted()) return "INTERRUPTED";
        if (session == null) return "IDLE";
        if (joined && !connectionReady) return "RECONNECTING";
        return readiness.phase();
    }

    /**
     * Maps phases for the page: STOPPED becomes IDLE and RECONNECTING becomes CONNECTING;
     * everything else passes through.
     */
    private static String bridgePhase(String value) {
        if ("STOPPED".equals(value)) return "IDLE";
        return "RECONNECTING".equals(value) ? "CONNECTING" : value;
    }

    /**
     * The same checks as the health-gate bits in publishPhase: video evidence within 5000 ms from
     * the camera or placeholder, and when the microphone is wanted, fresh permitted unbanned audio
     * as well.
     */
    private boolean freshCaptureEvidence() {
        long now = System.currentTimeMillis();
        if (!captureApplied || (capture.interrupted() && !resumeRequested)) return false;
        if (foreground && capture.camera() ? !cameraCaptured : !placeholder.active()) return false;
        if (videoEvidenceAt <= 0 || now - videoEvidenceAt > 5000) return false;
        if (!capture.microphone()) return true;
        return !audioPublishBanned && audioPermission() && microphoneCaptured && audioEvidenceAt > 0 && now - audioEvidenceAt <= 5000;
    }

    /**
     * Works out the phase and, for capture-protocol sessions, records which health gates fail.
     * When joined, publishing and backed by fresh evidence, it stamps health and either completes
     * a pending resume or reports PUBLISHING at most every 2000 ms. Reports due at 0 and 1500 ms
     * send once; 2100 ms sends again.
     */
    final void publishPhase() {
        String next = phase();
        if (captureProtocol && diagnostics != null) {
            long now = System.currentTimeMillis();
            // One bit per unmet publishing precondition.
            int reason = 0;
            if (!joined) reason |= 1;
            if (!captureApplied) reason |= 1 << 1;
            if (capture.interrupted() && !resumeRequested) reason |= 1 << 2;
            if (foreground && capture.camera() ? !cameraCaptured : !placeholder.active()) reason |= 1 << 3;
            if (videoEvidenceAt <= 0 || now - videoEvidenceAt > 5000) reason |= 1 << 4;
            if (capture.microphone() && (audioEvidenceAt <= 0 || now - audioEvidenceAt > 5000)) reason |= 1 << 5;
            if (capture.microphone() && !microphoneCaptured) reason |= 1 << 6;
            if (capture.microphone() && !audioPermission()) reason |= 1 << 7;
            if (capture.microphone() && audioPublishBanned) reason |= 1 << 8;
            diagnostics.record(LivePublishDiagnostics.Event.CAPTURE_HEALTH_GATE, capture.operation(), reason,
                    readiness.missingEvidence(),
                    (capture.microphone() ? 1L : 0L) | (capture.camera() ? 1L << 1 : 0L)
                            | (foreground ? 1L << 2 : 0L) | (resumeRequested ? 1L << 3 : 0L),
                    videoEvidenceAt <= 0 ? -1 : Math.max(0L, now - videoEvidenceAt),
                    audioEvidenceAt <= 0 ? -1 : Math.max(0L, now - audioEvidenceAt));
        }
        if (captureProtocol && joined && freshCaptureEvidence() && "PUBLISHING".equals(readiness.phase())) {
            healthAt = System.currentTimeMillis();
            // A resume counts as recovered only if the same resume operation is still current; the
            // phase is then taken again without INTERRUPTED.
            boolean recovered = resumeRequested && capture.interrupted() && capture.resumeCurrent(resumeOperation);
            if (recovered) { capture.recovered(); next = phase(); }
            if (recovered || healthAt - lastHealthSent >= 2000) {
                lastHealthSent = healthAt;
                capture.observed();
                observeHealth("PUBLISHING");
            }
        }
        // The page gets an event only when the phase differs from the last one emitted, and never
        // before the join.
        if (!joined || next.equals(emittedPhase)) return;
        emittedPhase = next;
        emit(next, "OK");
    }

    /**
     * Checks the status now and once more a second later; connectionReconciled limits this to once
     * per engine, and initialize resets it.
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

    /**
     * A failed status stops the session. Otherwise only changes between connected and not
     * connected after the join matter: each one flips connectionReady, increases
     * connectionVersion, tells subscriptions, and updates views and phase.
     */
    private void connectionState(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                                 AliRtcEngine.AliRtcConnectionStatus status, int reason) {
        diagnostics.record(LivePublishDiagnostics.Event.CONNECTION_STATE, status == null ? -1 : status.getValue(), reason);
        if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) {
            stop("RTC_CONNECTION_FAILED", true);
            return;
        }
        if (!joined || status == null) return;
        boolean ready = status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected;
        if (ready == connectionReady) return;
        connectionReady = ready;
        long expectedConnection = ++connectionVersion;
        subscriptions.connection(expectedMediaGeneration, ready);
        renderPeers(); publishPhase();
        // Getting the connection back resyncs peers. Losing it starts a 15 s timer that stops the
        // session unless a newer change happened or the engine reports connected again, in which
        // case the state is checked once more.
        if (ready) { syncPeers(); return; }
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

    /**
     * Records every setup result; any nonzero code stops the session and returns false so the
     * caller can return at once.
     */
    private boolean setupCall(LivePublishDiagnostics.Event event, int code) {
        diagnostics.record(event, code);
        if (code == 0) return true;
        stop("MEDIA_SETUP_FAILED", true);
        return false;
    }

    /**
     * Operation and source are read when the SDK reports, then checked again on main together with
     * the channel.
     */
    private void publishState(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                              LivePublishDiagnostics diagnostics, boolean video, String expectedChannel,
                              int oldState, int state, int elapsed, int reason) {
        long expectedResume = capture.operation();
        long expectedSource = captureSourceVersion;
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || captureProtocol && !capture.resumeCurrent(expectedResume) || !channel.equals(expectedChannel)) return;
            diagnostics.record(video ? LivePublishDiagnostics.Event.VIDEO_PUBLISH_STATE
                    : LivePublishDiagnostics.Event.AUDIO_PUBLISH_STATE,
                    oldState, state, elapsed, reason);
            if (video && expectedSource == captureSourceVersion) {
                firstVideoState = state;
                if (state == 3) diagnostics.videoStage(3);
            }
            // A ban reason with any state other than 3 marks audio publishing as banned, and state
            // 3 lifts the ban; a state outside 2 to 3, or a ban, drops the audio confirmation and
            // evidence.
            if (!video && captureProtocol) {
                if (reason == AliRtcEngine.AliRtcPublishStateChangedReason
                        .AliRtcPublishStateChangedByBan.getValue() && state != 3) {
                    audioPublishBanned = true;
                } else if (state == 3) {
                    audioPublishBanned = false;
                }
                if (state < 2 || state > 3 || audioPublishBanned) { clearAudioConfirmation(); audioEvidenceAt = 0; }
            }
            readiness.state(video, state);
            publishPhase();
        });
    }

    /**
     * The first packet of each kind moves readiness on, but only for the channel, operation and
     * source that were current when it was sent.
     */
    final void packet(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                LivePublishDiagnostics diagnostics, boolean video, String expectedChannel, int totalSize) {
        long expectedResume = capture.operation();
        long expectedSource = captureSourceVersion;
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || captureProtocol && (!capture.resumeCurrent(expectedResume)
                    || expectedSource != captureSourceVersion) || !channel.equals(expectedChannel)) return;
            diagnostics.record(video ? LivePublishDiagnostics.Event.FIRST_VIDEO_PACKET_SENT
                    : LivePublishDiagnostics.Event.FIRST_AUDIO_PACKET_SENT, totalSize);
            readiness.firstPacket(video); publishPhase();
        });
    }

    /**
     * The sampled rates and sizes go to first-failure fields, diagnostics and readiness only if
     * the engine, operation and source are still current.
     */
    final void videoStats(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                    LivePublishDiagnostics diagnostics, long expectedResume, long expectedSource, int captureFps, int encodeFps, int sendFps,
                    int captureWidth, int captureHeight, int encodeWidth, int encodeHeight, int encoded, int dropped, int totalDropped) {
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || captureProtocol && (!capture.resumeCurrent(expectedResume) || expectedSource != captureSourceVersion)) return;
            firstCaptureFps = captureFps; firstEncodeFps = encodeFps; firstSendFps = sendFps;
            diagnostics.record(LivePublishDiagnostics.Event.VIDEO_PIPELINE, captureFps, encodeFps, sendFps, captureWidth, captureHeight, encodeWidth, encodeHeight);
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
            readiness.videoStats(captureFps, encodeFps, sendFps, captureWidth, captureHeight, encodeWidth, encodeHeight); publishPhase();
        });
    }

    /**
     * The confirmation goes to the tracker with the media generation of the engine that reported
     * it, and views are rebuilt from the new state.
     */
    private void subscriptionState(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                                   String peerId, LiveRemoteSubscriptions.Track track,
                                   AliRtcEngine.AliRtcSubscribeState oldState, AliRtcEngine.AliRtcSubscribeState state,
                                   String expectedChannel) {
        main.post(() -> {
            if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine)
                    || !channel.equals(expectedChannel)) return;
            boolean confirmed = state == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed;
            // Released means a track that was subscribing or subscribed dropped to no subscription
            // or idle.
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

    /**
     * Registers a frame observer at the post-capture and pre-encoder positions and hands each
     * sample to diagnostics.
     */
    private void observeCapture(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                                LivePublishDiagnostics diagnostics) {
        expectedEngine.registerVideoSampleObserver(new AliRtcEngine.AliRtcVideoObserver() {
            @Override public int onGetObservedFramePosition() {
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
                // The last flag tells diagnostics whether the format is one of I420, NV12, NV21 or
                // I422; a null sample is reported with -1 sizes.
                if (sample == null) diagnostics.sample(stage, null, -1, -1, -1, false);
                else diagnostics.sample(stage, sample.data, sample.width, sample.height, sample.strideY,
                        sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420
                                || sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatNV12
                                || sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatNV21
                                || sample.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI422);
            }
        });
        // Observation ends after 30 seconds if the same engine is still current.
        main.postDelayed(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine)) {
                diagnostics.stopCapture(); unobserve(expectedEngine);
            }
        }, 30000);
    }

    /**
     * Exceptions are swallowed because this also runs on engines that are being torn down.
     */
    private static void unobserve(AliRtcEngine expectedEngine) {
        try { expectedEngine.unRegisterVideoSampleObserver(); } catch (Throwable ignored) {}
    }

    /**
     * A grant for another channel, user or mode replaces the engine. Otherwise the auth token is
     * refreshed at most every 30 s and peers are updated; a failed refresh ends the session.
     */
    private void apply(JSONObject state) {
        if (switching) { pendingJoin = state; return; }
        if (engine == null) return;
        if (!channel.equals(state.optString("channelId")) || !uid.equals(state.optString("userId"))
                || mediaVideo != "VIDEO".equals(state.optString("mode"))) { replaceChannel(state); return; }
        // For example, grants polled every three seconds refresh the token on about every tenth
        // poll.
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

    /**
     * Channel and user are stored before joining so that joined() and the publish and subscription
     * callbacks can match the channel they report.
     */
    private void join(JSONObject state) {
        if (engine == null || session == null) return;
        channel = state.optString("channelId"); uid = state.optString("userId");
        lastAuthRefresh = System.currentTimeMillis();
        updatePeers(state);
        int code = engine.joinChannel(state.optString("token"), channel, uid, state.optString("displayName"));
        diagnostics.record(LivePublishDiagnostics.Event.JOIN_CALL, code);
        if (code != 0) { stop("RTC_JOIN_FAILED", true); return; }
        long expectedGeneration = generation; long expectedMediaGeneration = mediaGeneration;
        AliRtcEngine expectedEngine = engine;
        // A join with no result after 15 s stops the session, unless the engine was replaced
        // meanwhile.
        main.postDelayed(() -> {
            if (current(expectedGeneration, expectedMediaGeneration, expectedEngine) && !joined)
                stop("RTC_JOIN_TIMEOUT", true);
        }, 15000);
    }

    /**
     * Only the first success for the current channel counts. It answers the start callback with
     * JOINED and emits JOINED before publishPhase takes the phase from readiness.
     */
    private void joined(long expectedGeneration, long expectedMediaGeneration, AliRtcEngine expectedEngine,
                        int code, String expectedChannel) {
        if (!current(expectedGeneration, expectedMediaGeneration, expectedEngine) || !channel.equals(expectedChannel)) return;
        if (code != 0) { stop("RTC_JOIN_FAILED", true); return; }
        if (joined) return;
        joined = true;
        diagnostics.videoStage(2);
        readiness.joined(); subscriptions.joined(expectedMediaGeneration); syncPeers();
        reply(startCallback, true, "JOINED"); startCallback = null;
        // emittedPhase is set first so publishPhase does not send JOINED a second time.
        emittedPhase = "JOINED"; emit("JOINED", "OK");
        publishPhase();
    }

    private static final long CHANNEL_SWITCH_TIMEOUT_MS = 8000L;

    /** Tears down the current engine and rejoins with the new grant once the old one is released. */
    private void replaceChannel(JSONObject nextGrant) {
        cancelCameraFacingCheck();
        rememberCameraDirection();
        long old = generation;
        long replacement = ++mediaGeneration;
        invalidateFirstStats();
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
        // The old engine is destroyed through RTC.release after placeholder frames stop. Only when
        // that finishes, with the same session, replacement generation and switch still running,
        // is the parked grant initialized.
        placeholder.afterStop(() -> RTC.release(ticket,
                released -> { unobserve(current); current.destroy(released::run); },
                () -> main.post(() -> {
                    if (!policy.current(old) || mediaGeneration != replacement || !switching) return;
                    switching = false;
                    grant = pendingJoin;
                    pendingJoin = null;
                    initialize();
                    schedulePoll();
                })));
        // If the switch takes longer than 8000 ms, the session stops.
        main.postDelayed(() -> {
            if (policy.current(old) && mediaGeneration == replacement && switching)
                stop("CHANNEL_SWITCH_TIMEOUT", true);
        }, CHANNEL_SWITCH_TIMEOUT_MS);
    }

    /**
     * Screen-share entries become SCREEN or SCREEN_AUDIO depending on audioAllowed; other entries
     * keep their mode, defaulting to VIDEO. A repeated user id keeps the last entry's mode.
     */
    private void updatePeers(JSONObject data) {
        peers.clear();
        JSONArray list = data.optJSONArray("peers");
        if (list != null) {
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index);
                if (item == null) continue;
                String peerMode = item.optString("mode", "VIDEO");
                if ("shareScreen".equals(item.optString("sourceType"))) {
                    peerMode = item.optBoolean("audioAllowed") ? "SCREEN_AUDIO" : "SCREEN";
                }
                peers.put(item.optString("userId"), peerMode);
            }
        }
        subscriptions.authorize(mediaGeneration, peers);
    }

    /**
     * Gives the tracker the engine's online users, lets it subscribe or release tracks, then
     * rebuilds views.
     */
    final void syncPeers() {
        if (engine == null || switching) return;
        subscriptions.onlineSnapshot(mediaGeneration, engine.getOnlineRemoteUsers());
        subscriptions.sync(mediaGeneration);
        renderPeers();
    }

    /**
     * Returns -1 without calling the engine when there is no engine or a switch is running.
     * Subscribing also needs a join, a connection and authorization, while unsubscribing still
     * goes through when disconnected.
     */
    private int subscribeTrack(String userId, LiveRemoteSubscriptions.Track track, boolean subscribe) {
        if (engine == null || switching || subscribe && (!joined || !connectionReady || !authorized()))
            return -1;
        // A peer silenced earlier is unmuted before its audio is subscribed again, and a failed
        // unmute is returned as the result.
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
        // This result may mean the connection dropped, so the status is checked.
        if (result == RTC_SUBSCRIBE_CONNECTION_FAILED)
            reconcileConnection(generation, mediaGeneration, engine);
        return result;
    }

    /**
     * Audio is muted instead of unsubscribed. Video and screen tracks lose their canvas and their
     * view.
     */
    private int silenceTrack(String userId, LiveRemoteSubscriptions.Track track) {
        if (engine == null || switching) return -1;
        if (track == LiveRemoteSubscriptions.Track.AUDIO) {
            int result = engine.muteRemoteAudioPlaying(userId, true);
            diagnostics.record(LivePublishDiagnostics.Event.REMOTE_AUDIO_MUTE_CALL, result);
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
        View view = remoteViews.remove(userId);
        remoteVideoViews.remove(userId);
        if (view != null) surface.removeView(view);
        return result;
    }

    /**
     * Four passes: drop screen views no longer subscribed, add views for newly subscribed shares,
     * drop peer views that are unauthorized, unsubscribed or of the wrong kind, then create
     * missing ones. A peer moving from audio only to video loses its label in pass three and gets
     * a texture in pass four.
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
            if (peers.containsKey(userId) && (video || audio)
                    && video == Boolean.TRUE.equals(remoteVideoViews.get(userId)))
                continue;
            if (Boolean.TRUE.equals(remoteVideoViews.remove(userId)))
                engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                        AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            surface.removeView(remoteViews.remove(userId));
        }
        for (String userId : peers.keySet()) {
            boolean video = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.VIDEO);
            boolean audio = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.AUDIO);
            if ((!video && !audio) || remoteViews.containsKey(userId)) continue;
            // A peer subscribed only for audio gets a text label instead of a render view.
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

    /**
     * Camera views crop to fill with Clip mode; screen shares switch to Fill.
     */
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

    /**
     * Removes every remote and screen view from the surface and forgets them, without touching
     * engine canvases, which the replaced engine takes with it.
     */
    private void clearRemote() {
        for (View view : remoteViews.values()) surface.removeView(view);
        for (View view : screenViews.values()) surface.removeView(view);
        screenViews.clear();
        remoteViews.clear();
        remoteVideoViews.clear();
    }

    /**
     * Ignores a frame with any value missing, non-finite or out of range: x in [-2, 2], y in [-4,
     * 4], width in (0, 2], height in (0, 4]; the last valid frame stays. optDouble gives NaN for a
     * missing key, which the isFinite checks reject.
     */
    private void layout(JSONObject data) {
        if (data != null) {
            double x = data.optDouble("x");
            double y = data.optDouble("y");
            double width = data.optDouble("width");
            double height = data.optDouble("height");
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(width)
                    && Double.isFinite(height) && x >= -2 && y >= -4 && x <= 2 && y <= 4 && width > 0
                    && width <= 2 && height > 0 && height <= 4) {
                frameX = x; frameY = y; frameWidth = width; frameHeight = height;
            }
        }
        position();
    }

    /**
     * Without screen shares, the local view and remote views fill a grid: one column for a single
     * view, otherwise two columns with rows rounded up. Three views in a 1000x600 pixel frame give
     * 2 columns by 2 rows of 500x300 cells.
     */
    private void position() {
        if (localView == null) return;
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
            // Under the capture protocol the local view joins the thumbnails only while the camera
            // captures.
            if (!captureProtocol || cameraCaptured) faces.add(localView);
            faces.addAll(remoteViews.values());
            for (View face : faces) {
                FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                        Math.max(1, width / 4), Math.max(1, height / 4));
                parameters.leftMargin = left + width - parameters.width;
                // Each thumbnail is a quarter of the frame, stacked on the right edge; index % 4
                // puts a fifth one back at the top.
                parameters.topMargin = index % 4 * parameters.height + top;
                face.setLayoutParams(parameters);
                face.bringToFront();
                index++;
            }
            return;
        }
        // The local view always takes the first cell.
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
     * Removing first keeps exactly one poll pending; with no session nothing is scheduled.
     */
    private void schedulePoll() { main.removeCallbacks(poll); if (session != null) main.postDelayed(poll, 3000); }

    /**
     * The facing is saved before the app is marked as in the background. Capture-protocol sessions
     * with a ready microphone service and no interruption keep audio in the background; otherwise
     * an open permission dialog keeps its state, a preview stops and a session is interrupted.
     * Legacy sessions stop.
     */
    public void onPause() {
        cancelCameraFacingCheck();
        rememberCameraDirection();
        foreground = false;
        viewer.stop("APP_BACKGROUNDED");
        observeFirstState(1);
        if (captureProtocol) {
            if (session != null && !capture.interrupted() && hostAudioInterruptions.isEmpty()
                    && LiveMicrophoneService.ready(session)) {
                backgroundMediaActive = true; applyCapture(false);
                emit(phase(), "APP_BACKGROUNDED_AUDIO_CONTINUES");
            } else if (permissionPending) applyCapture(false);
            else if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
            else if (session != null) interrupted("APP_BACKGROUNDED");
        } else if (engine != null || session != null && !permissionPending) {
            stop("APP_BACKGROUNDED", true);
        }
    }
    /**
     * Once the activity is no longer visible, capture that is not continuing in the background
     * ends: a preview stops and a session is interrupted.
     */
    public void onStop() { if (captureProtocol && !backgroundMediaActive) { if (previewOnly) stop("PREVIEW_INTERRUPTED", false); else if (session != null) interrupted("APP_BACKGROUNDED"); } }
    /**
     * Background audio mode ends on return. Capture is requested again so the camera comes back,
     * and a permission request deferred by onPause runs now.
     */
    public void onResume() {
        foreground = true;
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

    /**
     * Each reason counts once. Ending one only removes it; capture stays interrupted until a
     * resumeCapture request.
     */
    public void onHostAudioInterruption(String reason, boolean active) {
        if (active) {
            if (!hostAudioInterruptions.add(reason)) return;
            viewer.stop("AUDIO_INTERRUPTED");
            if (session != null) interrupted("AUDIO_INTERRUPTED");
            else if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
        } else hostAudioInterruptions.remove(reason);
    }

    /**
     * Anything still held, whether a session, a preview, an engine or a view, is stopped.
     */
    public void invalidate() { restorePresentation(); viewer.stop("ACCOUNT_OR_PAGE_CHANGED"); if (session != null || previewOnly || engine != null || localView != null) stop("ACCOUNT_OR_PAGE_CHANGED", true); }
    /**
     * closed is set only after stop, so stop can still emit and queue the leave call. The
     * executors shut down last; a leave already queued still runs.
     */
    public void close() {
        if (closed) return;
        restorePresentation(); viewer.close(); stop("PAGE_CLOSED", true); placeholder.close(); closed = true;
        network.shutdown(); images.shutdown();
    }

    /**
     * Exceptions from the host are ignored so that teardown goes on.
     */
    private void restorePresentation() { try { if (presentation != null) presentation.apply(false); } catch (RuntimeException ignored) {} }

    /**
     * Takes down the whole session: copies what the release and leave call need, increases the
     * generations so every callback in flight turns stale, clears capture and session state,
     * removes views, answers a waiting start callback with the reason, emits STOPPED and, when
     * notify is set, sends a leave call.
     */
    final void stop(String reason, boolean notify) {

        if (firstFailure != null) {

            // User, preview and page-close stops are expected and raise no critical event.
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

        // Copied before the fields are cleared; the leave call and the engine release use these
        // values.
        String oldOrigin = origin;

        String oldToken = nativeToken;

        String oldSession = session;

        savedCameraDirection = null;

        savedCameraIdentity = "";

        // The background microphone service is stopped for the old session first, so capture
        // cannot go on after the engine is handed off.
        LiveMicrophoneService.stop(activity.getApplicationContext(), oldSession);

        cameraSuspendedForBackground = false;

        backgroundMediaActive = false;

        AliRtcEngine oldEngine = engine;

        LiveRtcLifecycle.Ticket ticket = rtcTicket;

        Response oldCallback = startCallback;

        // Both counters move, source version and media generation, so stats and facing checks as
        // well as engine callbacks are dropped.
        captureSourceVersion++;

        invalidateFirstStats();

        placeholder.stop();

        previewOnly = false;

        resumeRequested = false;

        cameraCaptured = false;

        microphoneCaptured = false;

        clearCaptureAudioEvidence();

        // After this, policy.current is false for the old generation, so pending HTTP results and
        // timers return early.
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

        // The old engine's capture and publishing are turned off right away, before its release is
        // queued.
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

            // A start or preview still waiting gets a failure with the stop reason.
            reply(oldCallback, false, reason);

            // Uses the saved session id, since session is already null.
            if (oldSession != null) emit(oldSession, "STOPPED", reason);

            if (notify && oldToken != null && !network.isShutdown()) {

                // Best-effort leave notification, retried up to three times unless the session was revoked.
                network.execute(() -> {

                    // A network error retries; success or revocation ends the loop.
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

            // Increasing the request version discards a placeholder download still in flight.
            ++placeholderRequestVersion;

            // Cleared after the STOPPED event so that event still carries the capture receipt.
            captureProtocol = false;

        } finally {

            // In the finally block the old engine is always handed to RTC.release after
            // placeholder frames stop, even if view cleanup threw; with no engine the ticket is
            // released without a destroy step.
            placeholder.afterStop(() -> RTC.release(ticket, oldEngine == null ? null : onDestroyed -> {

                unobserve(oldEngine);

                oldEngine.destroy(onDestroyed::run);

            }));

        }

    }

    /**
     * Each call is guarded on its own so one failing call does not skip the rest.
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

    /**
     * Events reach the page as a DOM CustomEvent through evaluateJavascript, and none are sent to
     * a page that is not trusted. active is false only for STOPPED.
     */
    private void emit(String emittedSession, String state, String code) {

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

    /**
     * phase is JOINED only for a successful JOINED reply; otherwise it is the current phase mapped
     * for the bridge.
     */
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

            // Reported only when the viewer is available, unlike the fixed flags above.
            capabilities.put("minimalSdkReference", viewer.available());

            result.put("minimalSdkReference", viewer.available());

            result.put("capabilities", capabilities);

            captureReceipt(result);

            callback.onCallBack(result.toString());

        } catch (Exception ignored) {}

    }

    /**
     * Presentation replies carry only the fields of that protocol, without the capture receipt.
     */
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
     * Listed codes go to the page as they are; any other message, including null or a parser
     * message, becomes INVALID_REQUEST.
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

    /**
     * Follows the grant's placeholder. The canvas must be PORTRAIT or LANDSCAPE, defaulting to
     * PORTRAIT, and a non-empty hash must be 64 lowercase hex digits, or the grant's placeholder
     * is ignored.
     */
    private void loadPlaceholder(JSONObject statePayload) {

        if (!captureProtocol) return;

        JSONObject state = statePayload.optJSONObject("mediaState");

        String canvas = state == null ? "PORTRAIT" : state.optString("canvas", "PORTRAIT");

        if (!"PORTRAIT".equals(canvas) && !"LANDSCAPE".equals(canvas)) return;

        JSONObject value = statePayload.optJSONObject("placeholder");

        String sha256 = value == null ? "" : value.optString("sha256");

        String url = value == null ? "" : value.optString("url");

        // An uppercase or short hash is ignored instead of downloaded.
        if (!sha256.isEmpty() && !sha256.matches("[a-f0-9]{64}")) return;

        String identity = canvas + ":" + sha256;

        boolean canvasChanged = !canvas.equals(placeholderCanvas);

        if (!identity.equals(desiredPlaceholder)) {

            desiredPlaceholder = identity;

            pendingPlaceholder = "";

            placeholderRequestVersion++;

            // A new canvas or an empty hash resets the placeholder at once to a blank frame of
            // 1080x1920, or 1920x1080 for landscape; a new hash on the same canvas keeps the old
            // image until the new one arrives.
            if (canvasChanged || sha256.isEmpty()) {

                placeholderAsset = "";

                placeholder.image(null, "LANDSCAPE".equals(canvas) ? 1920 : 1080,

                    "LANDSCAPE".equals(canvas) ? 1080 : 1920);

            }

            placeholderCanvas = canvas;

        }

        // Nothing to fetch, already shown, already loading, not https, or shut down: no download.
        if (

            sha256.isEmpty()

                || sha256.equals(placeholderAsset)

                || identity.equals(pendingPlaceholder)

                || !url.startsWith("https://")

                || images.isShutdown()

        ) return;

        long sessionGeneration = generation;

        String sessionId = session;

        pendingPlaceholder = identity;

        // The version is compared when the result comes back; a newer grant or stop() invalidates
        // it.
        long requestVersion = ++placeholderRequestVersion;

        int targetWidth = "LANDSCAPE".equals(canvas) ? 1920 : 1080;

        int targetHeight = "LANDSCAPE".equals(canvas) ? 1080 : 1920;

        images.execute(() -> {

            try {

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                // Redirects are not followed, so the image comes only from the announced URL.
                connection.setInstanceFollowRedirects(false);

                connection.setConnectTimeout(4_000);

                connection.setReadTimeout(5_000);

                byte[] body;

                try (InputStream input = connection.getInputStream();

                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {

                    byte[] buffer = new byte[8192];

                    int read;

                    while ((read = input.read(buffer)) >= 0) {

                        // The body is capped at 12 MiB (12582912 bytes), checked before each
                        // write.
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

                for (byte digestByte : digest)

                    hex.append(String.format(Locale.ROOT, "%02x", digestByte & 0xff));

                if (!sha256.contentEquals(hex)) throw new IllegalArgumentException();

                BitmapFactory.Options bounds = new BitmapFactory.Options();

                bounds.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(body, 0, body.length, bounds);

                // The first decode reads only the bounds; images above 16 million pixels are
                // refused. 4000x4000 passes, 4001x4000 fails.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0

                    || (long) bounds.outWidth * bounds.outHeight > 16_000_000L)

                    throw new IllegalArgumentException();

                bounds.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, bounds);

                if (bitmap == null) throw new IllegalArgumentException();

                main.post(() -> {

                    try {

                        // The result is applied only if the same session, request and identity are
                        // still wanted.
                        if (closed || !policy.current(sessionGeneration)

                            || !Objects.equals(sessionId, session)

                            || requestVersion != placeholderRequestVersion

                            || !identity.equals(desiredPlaceholder)) return;

                        // The bitmap is recycled after this call whether or not it was applied.
                        placeholder.image(bitmap, targetWidth, targetHeight);

                        placeholderAsset = sha256;

                        pendingPlaceholder = "";

                    } finally {

                        bitmap.recycle();

                    }

                });

                return;

            } catch (Exception ignored) {}

            // A failed download clears the pending mark so a later grant with the same identity
            // can try again.
            main.post(() -> {

                if (!policy.current(sessionGeneration)

                    || requestVersion != placeholderRequestVersion

                    || !identity.equals(desiredPlaceholder)) return;

                pendingPlaceholder = "";

            });

        });

    }

    /**
     * Carries a server result code to the caller; refresh and observeHealth map the code to stop
     * reasons and diagnostics.
     */
    private static final class MediaFailure extends Exception {

        final String code;

        MediaFailure(String code) {

            this.code = code;

        }

    }

    private static JSONObject devicePost(

        String baseUrl,

        String deviceId,

        String action,

        String deviceToken,

        JSONObject body

    ) throws Exception {

        return devicePost(baseUrl, deviceId, action, deviceToken, body, null);

    }

    /**
     * Refuses before any network use if the id or token has the wrong shape, reporting that as a
     * revocation. Redirects are not followed, with a 4 s connect and 5 s read timeout, and the
     * token goes in a header.
     */
    private static JSONObject devicePost(String baseUrl, String deviceId, String action, String deviceToken,
            JSONObject body, IntConsumer observer) throws Exception {
        if (!deviceId.matches("[A-Za-z0-9_-]{1,80}") || !deviceToken.matches("[A-Za-z0-9_-]{43}")) throw new MediaFailure("MEDIA_SESSION_REVOKED");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/media/devices/" + deviceId + "/" + action).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(5_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Media-Device-Token", deviceToken);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            if (observer != null) {
                try { observer.accept(status); } catch (RuntimeException ignored) {}
            }
            // 401, 403 and 410 mean revoked. A 409 with a known body code becomes that code, and
            // any other status outside 200 to 299 is NETWORK_UNAVAILABLE.
            if (status == 401 || status == 403 || status == 410) throw new MediaFailure("MEDIA_SESSION_REVOKED");
            if (status == 409) {
                String cause = conflictCode(connection.getErrorStream());
                if (cause != null) throw new MediaFailure(cause);
            }
            if (status < 200 || status >= 300) throw new MediaFailure("NETWORK_UNAVAILABLE");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                int read;
                while ((read = input.read(buffer)) >= 0) {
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
     * Reads at most 32768 bytes of the error body; only MEDIA_GENERATION_STALE and
     * MEDIA_HEALTH_STALE are returned, and anything else, including parse errors, gives null.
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

    private static JSONObject post(String baseUrl, String action, String nativeToken) throws Exception {
        return post(baseUrl, action, nativeToken, null);
    }

    /**
     * Same handling as devicePost, but the token goes in the JSON body, a 409 is just a network
     * failure, and the response limit is 16384 bytes.
     */
    private static JSONObject post(String baseUrl, String action, String nativeToken, IntConsumer observer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/native/media/" + action).openConnection();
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
            // leave answers with an empty object without reading the body.
            if ("leave".equals(action)) return new JSONObject();
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (response.size() + read > 16_384) throw new MediaFailure("INVALID_MEDIA_GRANT");
                    response.write(buffer, 0, read);
                }
                return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    // Polls the camera direction after a switch and corrects it once if it does not match the request.
    private final class CameraFacingCheck implements Runnable {
        /**
         * The serial is taken at construction; cancelCameraFacingCheck increases it, which turns
         * this check stale.
         */
        final CameraFacingAttempt attempt; final long operation; final long serial = cameraFacingSerial;
        CameraFacingCheck(CameraFacingAttempt attempt, long operation) { this.attempt = attempt; this.operation = operation; }

        /**
         * The check is valid only while everything it captured still matches: engine, generations,
         * source, identity, camera really capturing without placeholder, foreground, authorized
         * and permitted.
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
         * Also bound to the operation generation; rearmCameraFacingCheck makes a new check when
         * that moves.
         */
        boolean current() { return contextCurrent() && capture.operation() == operation; }

        /**
         * Each run counts an attempt. A camera that is off or a direction that cannot be read
         * retries; a match, or no specific request, saves the observed direction and ends. A
         * mismatch gets one corrective switch and is polled until the window ends; for example,
         * FRONT requested and REAR seen on attempt 1 switches, and attempt 2 sees FRONT and saves
         * it.
         */
        @Override public void run() {
            if (!current()) return;
            if (!attempt.withinDeadline()) { finishUnconfirmed(); return; }
            attempt.attempts++;
            try {
                if (!attempt.target.isCameraOn()) {
                    facingRecord(3, attempt.requested, null, 0, 14);
                    again();
                    return;
                }
                AliRtcEngine.AliRtcCameraDirection observed = attempt.target
                        .getCurrentCameraDirection();
                // Checked again after each engine call before its result is used.
                if (!current()) return;
                facingRecord(attempt.corrected ? 5 : 3, attempt.requested, observed, 0,
                        validCameraDirection(observed) ? 0 : 11);
                if (!validCameraDirection(observed)) {
                    again();
                    return;
                }
                if (!validCameraDirection(attempt.requested)
                        || observed == attempt.requested) {
                    savedCameraDirection = observed;
                    savedCameraIdentity = attempt.identity;
                    cancelCameraFacingCheck();
                    return;
                }
                // Only one corrective switch per attempt, even across re-arms; a failed switch
                // ends the session.
                if (!attempt.corrected) {
                    attempt.corrected = true;
                    int result = attempt.target.switchCamera();
                    facingRecord(4, attempt.requested, observed, result, 0);
                    if (!current()) return;
                    if (result != 0) { stop("CAPTURE_FAILED", true); return; }
                }
                again();
            } catch (RuntimeException ignored) {
                if (current()) {
                    facingRecord(5, attempt.requested, null, -1, 0);
                    stop("CAPTURE_FAILED", true);
                }
            }
        }

        /**
         * Polls again while current and within the window, and gives up once the window is spent.
         */
        private void again() {
            if (current() && attempt.withinDeadline()) main.postDelayed(this, CAMERA_FACING_POLL_MS);
            else if (current()) finishUnconfirmed();
        }

        /**
         * Gives up without stopping the session; the facing stays as it is and the outcome is
         * recorded as reason 15.
         */
        private void finishUnconfirmed() {
            facingRecord(5, attempt.requested, null, 0, 15);
            cancelCameraFacingCheck();
        }
    }
}
