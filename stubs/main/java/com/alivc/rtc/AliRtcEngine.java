/*
 * Stand-in for the AliRTC SDK engine (com.alivc.rtc.AliRtcEngine from Alibaba Cloud's ARTC AAR, which
 * the registry does not serve). Only the members the app calls. It sends no media: it keeps the
 * engine's state (channel, capture, publishing, camera, external source, subscriptions), takes part
 * in AliRtcStandInRooms, and fires on its own callback thread the join, connection, publish,
 * subscribe, first-packet and local stats callbacks (stats once a second while joined).
 */
package com.alivc.rtc;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AliRtcEngine {
    private static final String AUDIO = "audio", VIDEO = "video", SCREEN = "screen";
    private static AliRtcEngine instance;

    public static synchronized AliRtcEngine getInstance(Context context) {
        if (instance == null) instance = new AliRtcEngine();
        return instance;
    }

    private final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "alirtc-callback");
        thread.setDaemon(true);
        return thread;
    });
    private AliRtcEngineEventListener listener = new AliRtcEngineEventListener() {};
    private AliRtcEngineNotify notify = new AliRtcEngineNotify() {};
    private AliRtcVideoObserver observer;
    private ScheduledFuture<?> ticker;
    private boolean destroyed, joined, micMuted, publishAudio, publishVideo, audioOn;
    /** null: the microphone follows audio publishing (the SDK default); otherwise started or stopped. */
    private Boolean audioCapture;
    private boolean videoEnabled = true, videoCapture = true, previewing, external, firstAudioSent, firstVideoSent;
    private String channel = "", uid = "", token = "";
    private AliRtcPublishState audioState = AliRtcPublishState.AliRtcStatsPublishIdle;
    private AliRtcPublishState videoState = AliRtcPublishState.AliRtcStatsPublishIdle;
    private AliRtcConnectionStatus status = AliRtcConnectionStatus.AliRtcConnectionStatusInit;
    private AliRtcCameraDirection direction = AliRtcCameraDirection.CAMERA_FRONT;
    private final Map<String, Set<String>> subscribed = new HashMap<>();
    private final Map<String, View> remoteViews = new HashMap<>();
    private View localView;
    private long framesPushed, framesAtTick, encodedFrames, audioPackets;
    private int frameWidth = 720, frameHeight = 1280;

    protected AliRtcEngine() {}

    private void fire(Runnable callback) {
        if (!callbacks.isShutdown()) callbacks.execute(callback);
    }

    public synchronized void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.listener = listener == null ? new AliRtcEngineEventListener() {} : listener;
    }

    public synchronized void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify == null ? new AliRtcEngineNotify() {} : notify;
    }

    public synchronized int joinChannel(String token, String channelId, String userId, String userName) {
        if (destroyed || joined || empty(token) || empty(channelId) || empty(userId)) return -1;
        this.token = token;
        channel = channelId;
        uid = userId;
        joined = true;
        AliRtcStandInRooms.join(channelId, userId, false, false, false);
        AliRtcStandInRooms.attach(this, true);
        connection(AliRtcConnectionStatus.AliRtcConnectionStatusConnecting);
        connection(AliRtcConnectionStatus.AliRtcConnectionStatusConnected);
        AliRtcEngineEventListener target = listener;
        fire(() -> target.onJoinChannelResult(0, channelId, userId, 20));
        ticker = callbacks.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        update();
        return 0;
    }

    public synchronized int refreshAuthInfo(String token) {
        if (!joined || empty(token)) return -1;
        this.token = token;
        return 0;
    }

    public synchronized AliRtcConnectionStatus getCurrentConnectionStatus() { return status; }

    private void connection(AliRtcConnectionStatus next) {
        status = next;
        AliRtcEngineEventListener target = listener;
        fire(() -> target.onConnectionStatusChange(next, AliRtcConnectionStatusChangeReason.AliRtcConnectionChangedDummyReason));
    }

    public synchronized String[] getOnlineRemoteUsers() {
        return joined ? AliRtcStandInRooms.others(channel, uid) : new String[0];
    }

    public synchronized int publishLocalAudioStream(boolean enable) { return set(() -> publishAudio = enable); }
    public synchronized int publishLocalVideoStream(boolean enable) { return set(() -> publishVideo = enable); }
    public synchronized int enableLocalVideo(boolean enable) { return set(() -> videoEnabled = enable); }
    public synchronized int enableVideoCapture(boolean enable) { return set(() -> videoCapture = enable); }
    public synchronized int startPreview() { return set(() -> previewing = true); }
    public synchronized int stopPreview() { return set(() -> previewing = false); }
    public synchronized int muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) { return set(() -> micMuted = mute); }
    public synchronized int abandonAudioFocus() { return destroyed ? -1 : 0; }

    public synchronized int startAudioCapture() { return audio(true); }
    public synchronized int stopAudioCapture() { return audio(false); }

    private int audio(boolean on) {
        if (destroyed) return -1;
        audioCapture = on;
        update();
        return 0;
    }

    private int set(Runnable change) {
        if (destroyed) return -1;
        change.run();
        update();
        return 0;
    }

    public synchronized boolean isCameraOn() { return cameraOn(); }

    private boolean cameraOn() { return !destroyed && !external && videoEnabled && videoCapture && previewing; }

    public synchronized int switchCamera() {
        if (!cameraOn()) return -1;
        direction = direction == AliRtcCameraDirection.CAMERA_FRONT ? AliRtcCameraDirection.CAMERA_REAR : AliRtcCameraDirection.CAMERA_FRONT;
        return 0;
    }

    public synchronized AliRtcCameraDirection getCurrentCameraDirection() {
        return cameraOn() ? direction : AliRtcCameraDirection.CAMERA_INVALID;
    }

    public synchronized int setCameraCapturerConfiguration(AliEngineCameraCapturerConfiguration config) {
        if (destroyed || config == null) return -1;
        if (config.cameraDirection == AliRtcCameraDirection.CAMERA_FRONT || config.cameraDirection == AliRtcCameraDirection.CAMERA_REAR) {
            direction = config.cameraDirection;
        }
        return 0;
    }

    public synchronized int setVideoEncoderConfiguration(AliRtcVideoEncoderConfiguration config) {
        if (destroyed || config == null || config.dimensions == null) return -1;
        frameWidth = config.dimensions.width;
        frameHeight = config.dimensions.height;
        return 0;
    }

    public synchronized void setExternalVideoSource(boolean enable, boolean useTexture, AliRtcVideoTrack track, AliRtcRenderMode mode) {
        if (destroyed) throw new IllegalStateException("engine destroyed");
        if (external != enable) framesPushed = framesAtTick = 0;
        external = enable;
        update();
    }

    public synchronized int pushExternalVideoFrame(AliRtcRawDataFrame frame, AliRtcVideoTrack track) {
        if (destroyed || !external || frame == null || frame.data == null) return -1;
        framesPushed++;
        update();
        AliRtcStandInRooms.Member self = joined ? AliRtcStandInRooms.member(channel, uid) : null;
        if (self != null) self.frame = frame.data;
        return 0;
    }

    public TextureView createRenderTextureView(Context context) { return new TextureView(context); }

    public synchronized int setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        if (destroyed || canvas == null || canvas.view == null) return -1;
        localView = canvas.view;
        return 0;
    }

    public synchronized int setRemoteViewConfig(AliRtcVideoCanvas canvas, String userId, AliRtcVideoTrack track) {
        if (destroyed || userId == null || canvas == null) return -1;
        if (canvas.view == null) remoteViews.remove(userId + track);
        else remoteViews.put(userId + track, canvas.view);
        return 0;
    }

    public synchronized int subscribeRemoteAudioStream(String userId, boolean subscribe) {
        return subscribe(userId, AUDIO, subscribe);
    }

    public synchronized int subscribeRemoteVideoStream(String userId, AliRtcVideoTrack track, boolean subscribe) {
        if (track == AliRtcVideoTrack.AliRtcVideoTrackCamera) return subscribe(userId, VIDEO, subscribe);
        return track == AliRtcVideoTrack.AliRtcVideoTrackScreen ? subscribe(userId, SCREEN, subscribe) : -1;
    }

    /**
     * Returns 0 without muting anything, whereas the SDK stops playing that remote user's audio.
     */
    public synchronized int muteRemoteAudioPlaying(String userId, boolean mute) {
        return !joined || userId == null ? -1 : 0;
    }

    private int subscribe(String userId, String kind, boolean on) {
        if (!joined || userId == null) return -1;
        Set<String> tracks = subscribed.computeIfAbsent(userId, u -> new HashSet<>());
        if (on == tracks.contains(kind)) return 0;
        AliRtcStandInRooms.Member member = AliRtcStandInRooms.member(channel, userId);
        boolean offered = member != null && (AUDIO.equals(kind) ? member.audio : VIDEO.equals(kind) ? member.video : member.screen);
        if (on && !offered) return 0;
        if (on) tracks.add(kind);
        else tracks.remove(kind);
        subscription(userId, kind, on ? AliRtcSubscribeState.AliRtcStatsNoSubscribe : AliRtcSubscribeState.AliRtcStatsSubscribed,
                on ? AliRtcSubscribeState.AliRtcStatsSubscribed : AliRtcSubscribeState.AliRtcStatsNoSubscribe);
        return 0;
    }

    private void subscription(String userId, String kind, AliRtcSubscribeState from, AliRtcSubscribeState to) {
        AliRtcEngineEventListener target = listener;
        String in = channel;
        fire(() -> {
            if (AUDIO.equals(kind)) target.onAudioSubscribeStateChanged(userId, from, to, 0, in);
            else if (VIDEO.equals(kind)) target.onVideoSubscribeStateChanged(userId, from, to, 0, in);
            else target.onScreenShareSubscribeStateChanged(userId, from, to, 0, in);
        });
    }

    synchronized void memberLeft(String channelId, String userId) {
        if (!joined || !channel.equals(channelId)) return;
        Set<String> tracks = subscribed.remove(userId);
        if (tracks != null) for (String kind : tracks) {
            subscription(userId, kind, AliRtcSubscribeState.AliRtcStatsSubscribed, AliRtcSubscribeState.AliRtcStatsSubscribeIdle);
        }
    }

    /**
     * These setters ignore their arguments in this stub, whereas the SDK applies them: default
     * subscription to remote streams, channel profile, client role, orientation and the speaker or
     * earpiece route.
     */
    public synchronized void setDefaultSubscribeAllRemoteAudioStreams(boolean enable) {}
    public synchronized void setDefaultSubscribeAllRemoteVideoStreams(boolean enable) {}
    public synchronized void setChannelProfile(AliRTCSdkChannelProfile profile) {}
    public synchronized void setClientRole(AliRTCSdkClientRole role) {}
    public synchronized void setDeviceOrientationMode(AliRtcOrientationMode mode) {}
    public synchronized void enableSpeakerphone(boolean enable) {}
    /**
     * Always false in this stub, whereas the SDK reports whether the secondary small stream is
     * being published.
     */
    public synchronized boolean isDualStreamPublished() { return false; }

    /**
     * Fixed values in this stub, whereas the SDK reports the codec and encoder actually in use.
     */
    public synchronized AliRtcVideoFormat getVideoCodecType(AliRtcVideoCodecKindType kind) { return AliRtcVideoFormat.AliRtcVideoFormatH264; }

    public synchronized AliRtcVideoCodecManufacturer getCurrentEncoderManufacturer(AliRtcVideoTrack track) {
        return AliRtcVideoCodecManufacturer.AliRtcVideoCodecManufacturerSoftware;
    }

    public synchronized void registerVideoSampleObserver(AliRtcVideoObserver observer) { this.observer = observer; }
    public synchronized void unRegisterVideoSampleObserver() { observer = null; }

    public void destroy(AliRtcDestroyCallback callback) {
        String in, self;
        synchronized (this) {
            if (destroyed) return;
            destroyed = true;
            in = joined ? channel : null;
            self = uid;
            joined = false;
            if (ticker != null) ticker.cancel(false);
            synchronized (AliRtcEngine.class) { if (instance == this) instance = null; }
        }
        AliRtcStandInRooms.attach(this, false);
        if (in != null) AliRtcStandInRooms.leave(in, self);
        callbacks.execute(() -> { if (callback != null) callback.onDestroyCompletion(); });
        callbacks.shutdown();
    }

    /** Moves the publish states after any change and keeps this member's entry in its room current. */
    private void update() {
        if (destroyed) return;
        audioState = publish(false, audioState, joined ? (publishAudio ? AliRtcPublishState.AliRtcStatsPublished : AliRtcPublishState.AliRtcStatsNoPublish) : AliRtcPublishState.AliRtcStatsPublishIdle);
        videoState = publish(true, videoState, joined ? (publishVideo ? AliRtcPublishState.AliRtcStatsPublished : AliRtcPublishState.AliRtcStatsNoPublish) : AliRtcPublishState.AliRtcStatsPublishIdle);
        boolean mic = audioCapture == null ? publishAudio : audioCapture;
        if (mic != audioOn) {
            audioOn = mic;
            AliRtcEngineEventListener target = listener;
            fire(() -> target.OnLocalAudioStateChanged(mic ? 1 : 0));
        }
        if (!joined) return;
        boolean audioFlowing = audioState == AliRtcPublishState.AliRtcStatsPublished && audioOn;
        boolean videoFlowing = videoState == AliRtcPublishState.AliRtcStatsPublished && (external ? framesPushed > 0 : cameraOn());
        AliRtcStandInRooms.Member self = AliRtcStandInRooms.member(channel, uid);
        if (self != null) { self.audio = audioFlowing; self.video = videoFlowing; self.muted = micMuted; }
        AliRtcEngineNotify target = notify;
        String in = channel;
        if (audioFlowing && !firstAudioSent) { firstAudioSent = true; fire(() -> target.onFirstAudioPacketSent(in, 120)); }
        if (videoFlowing && !firstVideoSent) { firstVideoSent = true; fire(() -> target.onFirstVideoPacketSent(in, AliRtcVideoTrack.AliRtcVideoTrackCamera, 1200)); }
    }

    private AliRtcPublishState publish(boolean video, AliRtcPublishState old, AliRtcPublishState next) {
        if (old == next) return old;
        if (next != AliRtcPublishState.AliRtcStatsPublished) {
            if (video) firstVideoSent = false;
            else firstAudioSent = false;
        }
        AliRtcEngineEventListener target = listener;
        String in = channel;
        AliRtcPublishStateChangedReason reason = AliRtcPublishStateChangedReason.AliRtcPublishStateChangedNoReason;
        AliRtcPublishState step = next == AliRtcPublishState.AliRtcStatsPublished ? AliRtcPublishState.AliRtcStatsPublishing : old;
        fire(() -> {
            AliRtcPublishState from = old;
            if (step != old) {
                if (video) target.onVideoPublishStateChanged(old, step, 0, in, reason);
                else target.onAudioPublishStateChanged(AliRtcAudioTrack.AliRtcAudioTrackMic, old, step, 0, in, reason);
                from = step;
            }
            if (video) target.onVideoPublishStateChanged(from, next, 0, in, reason);
            else target.onAudioPublishStateChanged(AliRtcAudioTrack.AliRtcAudioTrackMic, from, next, 0, in, reason);
        });
        return next;
    }

    /** Once a second while joined: local stats for what is published, and samples to an observer. */
    private void tick() {
        AliRtcLocalVideoStats video = null;
        AliRtcLocalAudioStats audio = null;
        AliRtcEngineNotify target;
        AliRtcVideoObserver samples;
        synchronized (this) {
            if (destroyed || !joined) return;
            target = notify;
            samples = cameraOn() || external && framesPushed > framesAtTick ? observer : null;
            if (videoState == AliRtcPublishState.AliRtcStatsPublished) {
                int fps = external ? (int) Math.min(30, framesPushed - framesAtTick) : cameraOn() ? 25 : 0;
                encodedFrames += fps;
                video = new AliRtcLocalVideoStats();
                video.track = AliRtcVideoTrack.AliRtcVideoTrackCamera;
                video.captureFps = video.encodeFps = video.sentFps = fps;
                video.captureWidth = video.encodeWidth = frameWidth;
                video.captureHeight = video.encodeHeight = frameHeight;
                video.sentBitrate = fps == 0 ? 0 : 1500;
                video.encodedFrames = (int) encodedFrames;
            }
            framesAtTick = framesPushed;
            if (audioState == AliRtcPublishState.AliRtcStatsPublished) {
                if (audioOn) audioPackets += 50;
                audio = new AliRtcLocalAudioStats();
                audio.track = AliRtcAudioTrack.AliRtcAudioTrackMic;
                audio.sentBitrate = audioOn && !micMuted ? 32 : 0;
                audio.sentPackets = audioPackets;
            }
        }
        if (video != null) target.onRtcLocalVideoStats(video);
        if (audio != null) target.onRtcLocalAudioStats(audio);
        if (samples != null) {
            // Observers here get a blank 16x16 I420 buffer, whereas the SDK passes the real
            // captured frame.
            AliRtcVideoSample sample = new AliRtcVideoSample();
            sample.width = 16;
            sample.height = 16;
            sample.strideY = 16;
            sample.data = new byte[16 * 16 * 3 / 2];
            sample.format = AliRtcVideoFormat.AliRtcVideoFormatI420;
            int position = samples.onGetObservedFramePosition();
            if ((position & AliRtcVideoObserPosition.AliRtcPositionPostCapture.getValue()) != 0) samples.onLocalVideoSample(AliRtcVideoSourceType.AliRtcVideosourceCameraType, sample);
            if ((position & AliRtcVideoObserPosition.AliRtcPositionPreEncoder.getValue()) != 0) samples.onPreEncodeVideoSample(AliRtcVideoSourceType.AliRtcVideosourceCameraType, sample);
        }
    }

    private static boolean empty(String value) { return value == null || value.isEmpty(); }

    public interface AliRtcDestroyCallback { void onDestroyCompletion(); }

    public static class AliEngineCameraCapturerConfiguration {
        public AliRtcCaptureOutputPreference preference;
        public int fps;
        public AliRtcCameraDirection cameraDirection;
    }

    public static class AliRtcVideoDimensions {
        public int width, height;
        public AliRtcVideoDimensions(int width, int height) { this.width = width; this.height = height; }
    }

    public static class AliRtcVideoEncoderConfiguration {
        public AliRtcVideoDimensions dimensions;
        public int frameRate, bitrate, keyFrameInterval;
        public AliRtcVideoEncoderOrientationMode orientationMode;
        public boolean forceStrictKeyFrameInterval;
    }

    public static class AliRtcVideoCanvas {
        public View view;
        public AliRtcRenderMode renderMode;
    }

    public static class AliRtcVideoSample {
        public byte[] data;
        public int width, height, strideY;
        public AliRtcVideoFormat format;
    }

    /** A frame for the external video source. */
    public static class AliRtcRawDataFrame {
        public AliRtcVideoFormat format;
        public byte[] data;
        public int frameWidth, frameHeight;
    }

    public static class AliRtcLocalVideoStats {
        public AliRtcVideoTrack track;
        public int captureFps, encodeFps, sentFps, sentBitrate, encodedFrames, droppedFrames, totalDroppedFrames;
        public int captureWidth, captureHeight, encodeWidth, encodeHeight;
    }

    public static class AliRtcLocalAudioStats {
        public AliRtcAudioTrack track;
        public int sentBitrate;
        public long sentPackets;
    }

    public abstract static class AliRtcVideoObserver {
        public int onGetObservedFramePosition() { return 0; }
        public boolean onLocalVideoSample(AliRtcVideoSourceType source, AliRtcVideoSample sample) { return false; }
        public boolean onPreEncodeVideoSample(AliRtcVideoSourceType source, AliRtcVideoSample sample) { return false; }
    }

    public enum AliRtcMuteLocalAudioMode { AliRtcMuteOnlyMicAudioMode }
    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth }
    public enum AliRtcAudioTrack { AliRtcAudioTrackNo, AliRtcAudioTrackMic, AliRtcAudioTrackBoth }
    public enum AliRtcRenderMode { AliRtcRenderModeFill, AliRtcRenderModeClip }
    public enum AliRtcCameraDirection { CAMERA_INVALID, CAMERA_REAR, CAMERA_FRONT }
    public enum AliRtcCaptureOutputPreference { ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE }
    public enum AliRTCSdkChannelProfile { AliRTCSdkInteractiveLive }
    public enum AliRTCSdkClientRole { AliRTCSdkInteractive }
    public enum AliRtcOrientationMode { AliRtcOrientationModePortrait }
    public enum AliRtcVideoEncoderOrientationMode { AliRtcVideoEncoderOrientationModeFixedPortrait }
    public enum AliRtcVideoCodecKindType { AliRtcVideoCodecKind_Encoder }
    public enum AliRtcVideoSourceType { AliRtcVideosourceCameraType }
    public enum AliRtcSubscribeState { AliRtcStatsSubscribeIdle, AliRtcStatsNoSubscribe, AliRtcStatsSubscribing, AliRtcStatsSubscribed }

    public enum AliRtcEngineLocalDeviceType {
        AliRtcEngineLocalDeviceTypeUnknown(0), AliRtcEngineLocalDeviceTypeMic(1), AliRtcEngineLocalDeviceTypeCamera(3);
        private final int value;
        AliRtcEngineLocalDeviceType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcEngineLocalDeviceExceptionType {
        AliRtcEngineLocalDeviceExceptionTypeUnknown(0), AliRtcEngineLocalDeviceExceptionTypeMicOpenFail(1);
        private final int value;
        AliRtcEngineLocalDeviceExceptionType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcPublishState {
        AliRtcStatsPublishIdle(0), AliRtcStatsNoPublish(1), AliRtcStatsPublishing(2), AliRtcStatsPublished(3);
        private final int value;
        AliRtcPublishState(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcPublishStateChangedReason {
        AliRtcPublishStateChangedNoReason(0), AliRtcPublishStateChangedByBan(1);
        private final int value;
        AliRtcPublishStateChangedReason(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcConnectionStatus {
        AliRtcConnectionStatusInit(0), AliRtcConnectionStatusDisconnected(1), AliRtcConnectionStatusConnecting(2),
        AliRtcConnectionStatusConnected(3), AliRtcConnectionStatusReconnecting(4), AliRtcConnectionStatusFailed(5);
        private final int value;
        AliRtcConnectionStatus(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcConnectionStatusChangeReason {
        AliRtcConnectionChangedDummyReason(0);
        private final int value;
        AliRtcConnectionStatusChangeReason(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcVideoFormat {
        AliRtcVideoFormatI420(1), AliRtcVideoFormatNV12(2), AliRtcVideoFormatNV21(3), AliRtcVideoFormatI422(4), AliRtcVideoFormatH264(10);
        private final int value;
        AliRtcVideoFormat(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcVideoCodecManufacturer {
        AliRtcVideoCodecManufacturerSoftware(0);
        private final int value;
        AliRtcVideoCodecManufacturer(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum AliRtcVideoObserPosition {
        AliRtcPositionPostCapture(1), AliRtcPositionPreEncoder(4);
        private final int value;
        AliRtcVideoObserPosition(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
