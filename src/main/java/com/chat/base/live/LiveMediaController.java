package com.chat.base.live;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

public final class LiveMediaController {
    public interface Response { void onCallBack(String result); }
    public interface Presentation { void apply(boolean audioOnly); }
    public static final int PERMISSION_REQUEST=4317;
    private static final int CAMERA_FPS=25;
    /**
     * One static lifecycle is shared by every controller, so RTC releases from all instances run
     * one at a time on a single thread. The thread is a daemon so a pending release never keeps
     * the process alive.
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
    final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService network=Executors.newSingleThreadExecutor();
    private final ExecutorService images=Executors.newSingleThreadExecutor();
    private final LiveViewerController viewer;
    private JSONObject grant,pendingJoin;
    String session;
    private String nativeToken;
    private String origin,channel="",uid="",emittedPhase="CONNECTING";
    private AliRtcEngine engine;
    private View localView;
    private Response startCallback;
    private LivePublisherFirstFailure firstFailure;
    private LiveRtcLifecycle.Ticket rtcTicket;
    private final LiveSessionPolicy policy=new LiveSessionPolicy();
    private final Map<String,View> remoteViews=new LinkedHashMap<>();
    private final Map<String,String> peers=new LinkedHashMap<>();
    private final Map<String,Boolean> remoteVideoViews=new LinkedHashMap<>();
    private final Set<String> hostAudioInterruptions=new HashSet<>();
    private final Map<String,View> screenViews=new LinkedHashMap<>();
    private final Set<String> silencedAudioPeers=new HashSet<>();
    final LivePublishReadiness readiness=new LivePublishReadiness();
    /**
     * Subscription changes go through subscribeTrack and silenceTrack. If revocation fails, the
     * session stops with REMOTE_REVOCATION_FAILED.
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
    boolean audioPublishBanned;
    private long expiresAt,lastHealthSent,healthAt,generation,mediaGeneration,connectionVersion,placeholderRequestVersion;
    private long permissionOperation;
    private boolean connectionReconciled;
    private boolean switching,polling,closed;
    boolean backgroundMediaActive;
    boolean permissionPending;
    private boolean permissionNeedsForeground;
    private boolean cameraSuspendedForBackground;
    private Runnable cameraFacingPending;
    private long cameraFacingSerial;
    private AliRtcEngine.AliRtcCameraDirection savedCameraDirection;
    private long resumeOperation;
    boolean resumeRequested;
    private long firstRefreshCount,firstAuthCount,firstObserveCount,firstQueueAge=-1,firstSendFps=-1,firstEncodeFps=-1,firstCaptureFps=-1;
    long firstVideoBytes=-1,firstAudioPackets=-1,firstAudioBitrate=-1;
    private int firstDeviceType=-1,firstVideoState=-1;
    private int firstPreviewBound;
    long firstAudioStatsAt,firstVideoStatsAt,audioEvidenceAt,videoEvidenceAt;
    long lastAuthRefresh;
    volatile long captureSourceVersion;
    /**
     * This reschedules itself every second while the failure tracker is active. If sample throws,
     * the throw is swallowed and the tick is not posted again.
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
    private String desiredPlaceholder="",placeholderCanvas="",savedCameraIdentity="";
    private final Runnable poll=()->refresh(false);
    boolean captureProtocol,captureApplied,microphoneCaptured,foreground=true;
    private boolean cameraCaptured;
    private boolean appliedCamera,appliedMicrophone,appliedVideoPublishing;
    private boolean cameraDrainPending,captureDiagnosticsRequested;
    long audioConfirmationOperation=-1;
    private long audioConfirmationSource,audioConfirmationMedia,audioConfirmationOwner;
    private long audioConfirmationDeadline;
    private String preparationId="",deviceId="",deviceToken="";
    private boolean connectionReady=true;
    final LiveCapturePolicy capture=new LiveCapturePolicy();
    private LivePublishDiagnostics diagnostics;
    private final LivePlaceholderFrames placeholder=new LivePlaceholderFrames(main);
    private String placeholderAsset="",pendingPlaceholder="";
    private double frameX,frameY,frameWidth=1.0,frameHeight=0.6;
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
     * This only runs while no tracker exists. Counters start at 0, and sampled stats start at -1,
     * which means not sampled yet.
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
     * Preview binding becomes -1 (unknown) here, not 0 as at start. The refresh, auth and observe
     * counters are kept.
     */
    private void invalidateFirstStats() {
        firstCaptureFps=firstEncodeFps=firstSendFps=firstAudioBitrate=firstAudioPackets=firstVideoBytes=-1;
        firstAudioStatsAt=firstVideoStatsAt=0; firstPreviewBound=-1; firstDeviceType=-1; firstVideoState=-1;
        firstQueueAge=-1;
    }
    // 只比较前五项（不含 health），判断请求发起时的状态是否仍是当前状态
    private boolean firstRequestCurrent(long[] context) {
        long[] now=firstTuple();
        // A null context, or one that is not exactly six values like firstTuple, always counts as
        // stale.
        if (context==null||context.length!=6) return false;
        for (int i=0;i<5;i++) if (context[i]!=now[i]) return false;
        return true;
    }
    /**
     * This order is relied on by index in firstRequestCurrent. It must also match the first six
     * entries of firstContext.
     */
    private long[] firstTuple() {
        return new long[]{generation,mediaGeneration,capture.operation(),captureSourceVersion,capture.epoch(),capture.health()};
    }
    // 每个置位表示一项发布证据缺失
    private int firstProofBits() {
        long now=System.currentTimeMillis();
        int bits=0;
        // Example: joined, capture not applied, no video evidence gives 0x2|0x10 = 0x12.
        if (!joined) bits|=1; if (!captureApplied) bits|=2; if (capture.interrupted()&&!resumeRequested) bits|=4;
        // The ternary binds looser than &&. Only in the foreground with the camera on must the
        // camera be captured. Otherwise the placeholder must be active.
        if (foreground&&capture.camera()?!cameraCaptured:!placeholder.active()) bits|=8;
        // Evidence older than 5000 ms counts as missing. The evidence timestamps are wall-clock
        // ms, unlike the *StatsAt fields, which are compared against elapsedRealtime.
        if (videoEvidenceAt<=0||now-videoEvidenceAt>5_000) bits|=0x10;
        if (capture.microphone()&&(audioEvidenceAt<=0||now-audioEvidenceAt>5_000)) bits|=0x20;
        if (capture.microphone()&&!microphoneCaptured) bits|=0x40;
        if (capture.microphone()&&!audioPermission()) bits|=0x80;
        if (capture.microphone()&&audioPublishBanned) bits|=0x100;
        return bits;
    }
    /**
     * HTTP observers must capture firstTuple, not this longer array. Otherwise firstRequestCurrent
     * rejects them. Fields with no value, such as the view ones when localView is null, are
     * reported as -1.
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
    final void firstCritical(int event,int code) {
        try { if (firstFailure!=null) firstFailure.critical(event,code,firstContext()); } catch (Throwable ignored) {}
    }
    final void observeFirstAuth(int state,int code) {
        try {
            if (firstFailure==null) return;
            // -1 means no expiry is known. Otherwise this is the remaining ms, clamped at 0. For
            // example, expiresAt 10 s ahead gives 10000.
            long expires=expiresAt<=0?-1:Math.max(0,expiresAt-System.currentTimeMillis());
            firstFailure.auth(state,code,expires,++firstAuthCount,firstTuple());
        } catch (Throwable ignored) {}
    }
    private void observeFirstView(int code,int reason) {
        try {
            // Integer.MIN_VALUE in either argument leaves the preview flag unchanged. It becomes 1
            // only when both are 0. This runs even before a tracker exists.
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
    private void observeFirstState(int reason) {
        try { if (firstFailure!=null) firstFailure.state(reason,firstContext()); } catch (Throwable ignored) {}
    }
    private void observeFirstHttp(LivePublisherFirstFailure failure,int type,int operation,int status,int reused,long start,long[] context) {
        try {
            if (failure==null) return;
            // The callback may arrive off the main thread, so recording is moved onto the main
            // looper, which owns these fields.
            main.post(()->{
                try {
                    // The tracker captured when the request began always gets the record. Live
                    // state below is only updated if it is still the current tracker.
                    failure.http(type,operation,status,reused,start,context,firstTuple());
                    if (failure!=firstFailure) return;
                    // The queue age is only taken from a request whose first five tuple values
                    // still match.
                    if (firstRequestCurrent(context)) firstQueueAge=start;
                    // Reuse of a connection or any status of 400 or above raises critical event 7,
                    // with the reuse flag as the code.
                    if (reused!=0||status>=400) firstCritical(7,reused);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
    // 停止原因映射为诊断编码，null 为 0，未知原因为 99
    private static int firstReason(String reason) {
        if (reason==null) return 0;
        // Case order does not matter here. Only the number for each reason reaches the
        // diagnostics.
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
}
