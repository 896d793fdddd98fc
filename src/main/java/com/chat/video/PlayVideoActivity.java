/*
 * Plays a chat or social-media video in a full-screen player, from either a remote URL or a local
 * file claimed through a preview lease. For http URLs, onCreate asks MediaCdnPlaybackResolver for
 * a playback address and waits at most five seconds before falling back to the original URL. If a
 * chosen CDN address fails, it retries the original URL once. A counter bumped by
 * cancelResolution, together with the business session generation and the social-media expiry
 * time, marks older callbacks as stale so they are dropped. A long press or the save button opens
 * a bottom sheet that copies the video into the album or forwards the message, and finish()
 * releases the lease and records a view of a flame message.
 */
package com.chat.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.MediaCdnPlaybackResolver;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.utils.MediaPreviewFiles;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKReader;
import com.chat.base.utils.WKTimeUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.permission.PermissionInterceptor;
import com.chat.base.utils.systembar.WKStatusBarUtils;
import com.google.android.material.snackbar.Snackbar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Call;

/**
 * The player is driven by the base detail activity, which calls getGSYVideoOptionBuilder and the
 * onPrepared/onPlayError hooks overridden here.
 */
public class PlayVideoActivity extends GSYBaseActivityDetail<VideoPlayer> {
    String playUrl;

    String coverImg;
    VideoPlayer detailPlayer;

    /**
     * Together with messageId, used by getMsg to load the chat message; clientMsgNo is also
     * matched against refresh events to detect a revoke.
     */
    private String clientMsgNo;
    private String messageId;
    private WKMsg msg;

    /**
     * When true, playback skips persistent caching, hides the fullscreen button, turns off
     * auto-rotation and can expire at mediaExpiresAt, given in epoch seconds where 0 or less means
     * it never expires.
     */
    private boolean socialMedia;
    private long mediaExpiresAt;
    /**
     * Session generation captured in onCreate; any later mismatch makes playbackCurrent false and
     * stops playback or saving.
     */
    private long playbackSession;
    private final Handler expiryHandler = new Handler(Looper.getMainLooper());
    /**
     * The session listener may fire off the main thread, so the work is posted to the main looper
     * before comparing generations and tearing down the player and preview lease.
     */
    private final Runnable playbackSessionChanged = () -> expiryHandler.post(() -> {
        if (isFinishing() || isDestroyed() || playbackSession == WKConfig.getInstance().getSessionGeneration()) return;
        cancelResolution();
        if (detailPlayer != null) {
            detailPlayer.getCurrentPlayer().release();
        }
        releasePreview();
    });
    /**
     * Runs again on every later expiry check; the socialExpired guard makes an early or repeated
     * call a no-op until the deadline has actually passed.
     */
    private final Runnable expirePlayback = () -> {
        if (!socialExpired()) return;
        cancelResolution();
        detailPlayer.getCurrentPlayer().release();
        TextView message = findViewById(R.id.socialVideoErrorTv);
        message.setText("媒体已超过保存期限");
        message.setVisibility(View.VISIBLE);
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_play_video_layout);
        // A lease id means the URL must be the exact file claimed from MediaPreviewFiles; an
        // unclaimable lease or a different path closes the screen before any player setup.
        String previewLease = getIntent().getStringExtra("mediaPreviewLeaseId");
        if (previewLease != null) {
            File previewFile = MediaPreviewFiles.claim(previewLease);
            if (previewFile == null) {
                finish();
                return;
            }
            previewLeaseId = previewLease;
            if (!previewFile.getAbsolutePath().equals(getIntent().getStringExtra("url"))) {
                finish();
                return;
            }
        }

        detailPlayer = findViewById(R.id.player);
        socialMedia = getIntent().getBooleanExtra("socialMedia", false);
        mediaExpiresAt = getIntent().getLongExtra("mediaExpiresAt", 0L);
        findViewById(R.id.socialVideoCloseTv).setVisibility(View.VISIBLE);
        findViewById(R.id.socialVideoCloseTv).setOnClickListener(v -> finish());
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        //设置返回键
        detailPlayer.getBackButton().setVisibility(View.VISIBLE);


        detailPlayer.getBackButton().setOnClickListener(v -> onBackPressed());

        // initView can call finish() when the URL is empty, so the isFinishing check stops the
        // rest of the setup on a closed activity.
        initView();
        if (isFinishing()) return;

        View saveVideoTv = findViewById(R.id.saveVideoTv);
        // Flame messages (flame == 1) get no save button; the long-press handlers check the same
        // flag.
        saveVideoTv.setVisibility(msg == null || msg.flame != 1 ? View.VISIBLE : View.GONE);
        saveVideoTv.setOnClickListener(view -> showSaveDialog(videoSaveSource()));
        // The generation is captured before the listener is registered, so a change that arrives
        // later is seen as a mismatch.
        playbackSession = WKConfig.getInstance().getSessionGeneration();
        WKConfig.getInstance().addBusinessSessionListener(playbackSessionChanged);
        if (socialExpired()) expirePlayback.run();
        else {
            resolvePlayback();
            scheduleExpiry();
        }
    }

    private Call resolutionCall;
    private Runnable resolutionTimeout;
    private String originalPlayUrl;
    private String resolvedCdnUrl;
    private boolean cdnFallbackUsed;
    private boolean resolutionDelivered;
    private boolean cdnSelected;
    private long playbackAttempt;
    private String activeSaveURL;
    private String activeSavePath;

    /**
     * cancelResolution bumps playbackAttempt first, so every callback captured by an earlier call
     * now fails playbackCurrent.
     */
    private void resolvePlayback() {
        cancelResolution();
        originalPlayUrl = playUrl;
        cdnFallbackUsed = false;
        cdnSelected = false;
        resolutionDelivered = false;
        long attempt = playbackAttempt;
        if (!playUrl.startsWith("http") && !playUrl.startsWith("HTTP")) {
            resolutionDelivered = true;
            startResolvedPlayback(attempt);
            return;
        }
        // Whichever of the timeout and the resolver result arrives first sets resolutionDelivered
        // and wins; the other returns early because of that flag.
        resolutionTimeout = () -> resolutionExpired(attempt);
        expiryHandler.postDelayed(resolutionTimeout, 5000);
        // The resolver callback is re-posted to the main handler so that the state fields are only
        // changed on the UI thread.
        resolutionCall = MediaCdnPlaybackResolver.resolve(originalPlayUrl, result -> expiryHandler.post(() -> {
            if (!playbackCurrent(attempt) || resolutionDelivered) return;
            resolutionDelivered = true;
            if (resolutionTimeout != null) expiryHandler.removeCallbacks(resolutionTimeout);
            resolutionTimeout = null;
            resolutionCall = null;
            playUrl = result.url;
            cdnSelected = result.cdn;
            // resolvedCdnUrl is remembered only for a CDN result, so later error and prepared
            // callbacks for that address can be recognised after a fallback.
            resolvedCdnUrl = result.cdn ? result.url : null;
            startResolvedPlayback(attempt);
        }));
    }

    /**
     * Timeout path: the original URL is played and cdnFallbackUsed is set, so tryCdnFallback will
     * not retry again.
     */
    private void resolutionExpired(long attempt) {
        if (!playbackCurrent(attempt) || resolutionDelivered) return;
        cancelResolution();
        resolutionDelivered = true;
        cdnSelected = false;
        cdnFallbackUsed = true;
        playUrl = originalPlayUrl;
        // cancelResolution has just incremented playbackAttempt, so the new value is passed rather
        // than the captured one; passing the old attempt would fail playbackCurrent and nothing
        // would play.
        startResolvedPlayback(playbackAttempt);
    }

    /**
     * True only for the latest attempt while the activity is alive, the media is not expired and
     * the session generation is unchanged.
     */
    private boolean playbackCurrent(long attempt) {
        return attempt == playbackAttempt && !isFinishing() && !isDestroyed() && !socialExpired()
                && playbackSession == WKConfig.getInstance().getSessionGeneration();
    }

    private void startResolvedPlayback(long attempt) {
        if (!playbackCurrent(attempt)) return;
        initVideoBuilderMode();
        if (socialMedia) detailPlayer.getFullscreenButton().setVisibility(View.GONE);
        detailPlayer.startPlayLogic();
    }

    /**
     * Returns true when the error has been handled here and the base error handling must be
     * skipped.
     */
    private boolean tryCdnFallback(String failedUrl) {
        if (!playbackCurrent(playbackAttempt)) return false;
        // A late error from the abandoned CDN address, after switching back to the original, is
        // swallowed instead of being shown.
        if (cdnFallbackUsed && resolvedCdnUrl != null && resolvedCdnUrl.equals(failedUrl)) return true;
        // The fallback happens at most once, and only when the resolver actually picked a CDN
        // address.
        if (!cdnSelected || cdnFallbackUsed) return false;
        cdnFallbackUsed = true;
        cdnSelected = false;
        playUrl = originalPlayUrl;
        detailPlayer.getCurrentPlayer().release();
        startResolvedPlayback(playbackAttempt);
        return true;
    }

    /**
     * Bumping playbackAttempt here is what invalidates all pending resolver, timeout and player
     * callbacks, even when nothing is in flight.
     */
    private void cancelResolution() {
        playbackAttempt++;
        if (resolutionTimeout != null) expiryHandler.removeCallbacks(resolutionTimeout);
        resolutionTimeout = null;
        if (resolutionCall != null) resolutionCall.cancel();
        resolutionCall = null;
    }

    private void initView() {

        if (getIntent().hasExtra("clientMsgNo")) {
            clientMsgNo = getIntent().getStringExtra("clientMsgNo");
        }
        if (getIntent().hasExtra("messageId")) {
            messageId = getIntent().getStringExtra("messageId");
        }
        // The message is loaded before the URL check, so a flame message is known when the save
        // button and long press are set up.
        msg = getMsg();
        coverImg = getIntent().getStringExtra("coverImg");
        String initialUrl = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(initialUrl)) {
            WKToastUtils.getInstance().showToast(getString(R.string.video_deleted));
            finish();
            return;
        }
        playUrl = initialUrl;
        if (!playUrl.startsWith("HTTP") && !playUrl.startsWith("http")) {
            playUrl = ("file:///" + playUrl);
        }
        // With no clientMsgNo the save dialog always opens; otherwise a flame message is not
        // saveable.
        detailPlayer.setLongClick(() -> {
            if (TextUtils.isEmpty(clientMsgNo)) {
                showSaveDialog(videoSaveSource());
                return;
            }
            if (msg != null && msg.flame == 1) return;
            //保存
            showSaveDialog(videoSaveSource());
        });

        Window window = getWindow();
        if (null == window) {
            return;
        }
        WKStatusBarUtils.transparentStatusBar(window);
        WKStatusBarUtils.setStatusBarColor(window, ContextCompat.getColor(this, R.color.black), 0);
        WKStatusBarUtils.setLightMode(window);
        if (!TextUtils.isEmpty(playUrl)) {
            // Registered under the key "play_video", which finish() removes; a revoke of this
            // message shows a toast and closes the player.
            WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("play_video", (msg, left) -> {
                if (msg == null) return;
                if (TextUtils.isEmpty(msg.clientMsgNO)) return;
                if (!msg.clientMsgNO.equals(clientMsgNo)) return;
                if (msg.remoteExtra.revoke == 1) {
                    WKToastUtils.getInstance().showToast(getString(R.string.can_not_play_video_with_revoke));
                    finish();
                }
            });
        }
    }

    @Override
    public VideoPlayer getGSYVideoPlayer() {
        return detailPlayer;
    }

    /**
     * Called by the base activity when playback starts, after playUrl has been set to the resolved
     * or fallback address.
     */
    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        ImageView imageView = new ImageView(this);
        imageView.setOnLongClickListener(
                v -> {
                    if (msg != null && msg.flame == 1) return false;
                    showSaveDialog(videoSaveSource());
                    return false;
                });
        ViewCompat.setTransitionName(detailPlayer, "coverIv");
        GlideUtils.getInstance().showImg(this, coverImg, imageView);
        // 社交媒体不使用持久文件缓存
        File playbackCache = socialMedia ? getCacheDir() : getPlaybackCacheDirectory();
        // Logs whether the persistent proxy cache already holds this URL; it is only checked for
        // non-social http playback.
        if (!socialMedia && playUrl.startsWith("http")) {
            boolean hit = ProxyCacheManager.instance().cachePreview(this, playbackCache, playUrl);
            WKLogUtils.d("video playback persistent cache hit=" + hit);
        }
        return new GSYVideoOptionBuilder()
                .setThumbImageView(imageView)
                .setUrl(playUrl)
                .setCacheWithPlay(!socialMedia)
                .setCachePath(playbackCache)
                .setVideoTitle("")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1)
        ;
    }

    /**
     * Uses app-specific external storage, or internal files storage when that is unavailable; a
     * failed mkdirs is only logged and the path is still returned.
     */
    private File getPlaybackCacheDirectory() {
        File directory = getExternalFilesDir("video_playback_cache");
        if (directory == null) directory = new File(getFilesDir(), "video_playback_cache");
        if (!directory.exists() && !directory.mkdirs()) {
            WKLogUtils.e("Unable to create persistent video cache: " + directory.getAbsolutePath());
        }
        // These limits are static on ProxyCacheManager, so they apply to every later proxy cache
        // use: 512 × 1024 × 1024 bytes = 512 MiB, with -1 set as the count limit.
        ProxyCacheManager.DEFAULT_MAX_SIZE = 512L * 1024 * 1024;
        ProxyCacheManager.DEFAULT_MAX_COUNT = -1;
        return directory;
    }


    @Override
    public boolean getDetailOrientationRotateAuto() {
        return !socialMedia;
    }


    @Override
    public void clickForFullScreen() {
    }

    @Override
    public void onBackPressed() {
        if (socialMedia) finish();
        else super.onBackPressed();
    }

    /**
     * mediaExpiresAt is in seconds, so the clock is divided by 1000; for example a clock of
     * 1,000,500 ms gives 1000 s, which is expired when mediaExpiresAt is 1000.
     */
    private boolean socialExpired() {
        return socialMedia && mediaExpiresAt > 0 && System.currentTimeMillis() / 1000L >= mediaExpiresAt;
    }

    private void scheduleExpiry() {
        expiryHandler.removeCallbacks(expirePlayback);
        if (!socialMedia || mediaExpiresAt <= 0) return;
        // The delay is the time left until expiry in milliseconds, clamped at zero; for example an
        // expiry at 1000 s with a clock of 999,000 ms gives a 1000 ms delay.
        expiryHandler.postDelayed(expirePlayback, Math.max(0, mediaExpiresAt * 1000L - System.currentTimeMillis()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks after returning from the background, because the posted expiry may have been
        // missed or the deadline may have passed while paused.
        if (socialExpired()) expirePlayback.run();
        else scheduleExpiry();
    }

    @Override
    protected void onDestroy() {
        // An unfinished album download is cancelled and its partial file deleted, so nothing is
        // left in the app video directory.
        if (activeSaveURL != null && activeSavePath != null) {
            WKDownloader.Companion.getInstance().cancel(activeSaveURL, activeSavePath);
            new File(activeSavePath).delete();
            activeSaveURL = null;
            activeSavePath = null;
        }
        releasePreview();
        cancelResolution();
        WKConfig.getInstance().removeBusinessSessionListener(playbackSessionChanged);
        expiryHandler.removeCallbacks(expirePlayback);
        if (socialMedia && detailPlayer != null) {
            detailPlayer.getCurrentPlayer().release();
        }
        super.onDestroy();
    }

    @Override
    public void onPlayError(String url, Object... objects) {
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        // Stale errors are dropped, and a CDN failure that tryCdnFallback handles never reaches
        // the base error handling.
        if (!playbackCurrent(playbackAttempt) || tryCdnFallback(url)) return;
        super.onPlayError(url, objects);
        if (socialMedia) {
            TextView message = findViewById(R.id.socialVideoErrorTv);
            message.setText(socialExpired() ? "媒体已超过保存期限" : "视频暂时无法播放，请关闭后重试");
            message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepared(String url, Object... objects) {
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        if (!playbackCurrent(playbackAttempt)) return;
        // 已回退到原地址后，忽略迟到的 CDN 准备回调
        if (cdnFallbackUsed && resolvedCdnUrl != null && resolvedCdnUrl.equals(url)) return;
        super.onPrepared(url, objects);
        if (socialMedia) findViewById(R.id.socialVideoErrorTv).setVisibility(View.GONE);
        // Checked again after the base prepared handling, in case the deadline passed during it.
        if (socialExpired()) expirePlayback.run();
    }

    /**
     * For remote playback the save uses the pre-resolution URL, so a CDN address is never
     * downloaded; local paths are returned unchanged.
     */
    private String videoSaveSource() {
        if (TextUtils.isEmpty(playUrl) || (!playUrl.startsWith("http") && !playUrl.startsWith("HTTP"))) {
            return playUrl;
        }
        return TextUtils.isEmpty(originalPlayUrl) ? playUrl : originalPlayUrl;
    }

    private void saveVideoFile(File source) {
        // From Android Q (API 29) the album is written without asking for WRITE_EXTERNAL_STORAGE;
        // older versions request it first on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeVideoFile(source);
            return;
        }
        runOnUiThread(() -> XXPermissions.with(this)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .interceptor(new PermissionInterceptor("将视频保存到手机相册"))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) writeVideoFile(source);
                        else WKToastUtils.getInstance().showToastNormal("未获得相册保存权限");
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        WKToastUtils.getInstance().showToastNormal("未获得相册保存权限");
                    }
                }));
    }

    private void writeVideoFile(File source) {
        // The same liveness, expiry and session checks as playbackCurrent, except the attempt, are
        // applied before copying into the album.
        if (isFinishing() || isDestroyed() || socialExpired() || playbackSession != WKConfig.getInstance().getSessionGeneration()) return;
        // The album copy runs on a worker thread; an empty or missing source file counts as a
        // failure, and the toast is shown back on the UI thread.
        new Thread(() -> {
            boolean saveSucceeded = source.isFile() && source.length() > 0
                    && WKFileUtils.getInstance().saveVideoToAlbum(this, source.getAbsolutePath());
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                WKToastUtils.getInstance().showToastNormal(saveSucceeded ? getString(R.string.saved_album) : "保存失败，请检查相册权限或存储空间");
            });
        }, "video-album-save").start();
    }

    private void showSaveDialog(String url) {
        if (socialExpired()) {
            expirePlayback.run();
            return;
        }
        // Only one remote download at a time is allowed, because activeSaveURL is cleared only in
        // the success or failure callback, or in onDestroy.
        if (activeSaveURL != null) {
            WKToastUtils.getInstance().showToastNormal("视频正在下载");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            WKToastUtils.getInstance().showToastNormal(getString(R.string.download_err));
            return;
        }
        List<BottomSheetItem> list = new ArrayList<>();
        list.add(new BottomSheetItem(getString(R.string.save_img), R.mipmap.msg_download, () -> {
            if (!url.startsWith("http") && !url.startsWith("HTTP")) {
                // file: URLs are reduced to their path with Uri; any other non-http string is used
                // as a path as it is.
                File source = new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
                saveVideoFile(source);
                return;
            }
            // Remote URLs that VideoSavePolicy rejects are never downloaded.
            if (!VideoSavePolicy.allowedRemote(url)) {
                WKToastUtils.getInstance().showToastNormal("视频地址未获授权，无法保存");
                return;
            }
            String dirPath = Objects.requireNonNull(getExternalFilesDir("video")).getAbsolutePath()
                    + WKBaseApplication.getInstance().getFileDir() + "/";
            WKFileUtils.getInstance().createFileDir(dirPath);
            String filePath = dirPath + UUID.randomUUID() + ".mp4";
            // Recorded before the download starts so that onDestroy can cancel it and remove the
            // partial file.
            activeSaveURL = url;
            activeSavePath = filePath;
            WKDownloader.Companion.getInstance().download(url, filePath, new WKProgressManager.IProgress() {
                @Override
                public void onSuccess(Object tag, String path) {
                    activeSaveURL = null;
                    activeSavePath = null;
                    File source = new File(filePath);
                    // If the screen closed, the media expired or the session changed during the
                    // download, the downloaded file is deleted instead of being saved.
                    if (isFinishing() || isDestroyed() || socialExpired() || playbackSession != WKConfig.getInstance().getSessionGeneration()) {
                        source.delete();
                        return;
                    }
                    saveVideoFile(source);
                }

                @Override
                public void onFail(Object tag, String path) {
                    activeSaveURL = null;
                    activeSavePath = null;
                    new File(filePath).delete();
                    if (isFinishing() || isDestroyed()) return;
                    WKToastUtils.getInstance().showToastNormal(PlayVideoActivity.this.getString(R.string.download_err));
                }

                @Override
                public void onProgress(Object tag, int progress) {
                }
            });
        }));

        if (msg != null) {
            list.add(new BottomSheetItem(getString(R.string.forward), R.mipmap.msg_forward, () -> {
                if (msg != null && msg.baseContentMsgModel != null) {
                    EndpointManager.getInstance().invoke("chat_show_choose_chat", new ChooseChatMenu(new ChatChooseContacts(channels -> {
                        WKMessageContent messageContent = msg.baseContentMsgModel;
                        if (WKReader.isNotEmpty(channels)) {
                            for (WKChannel channel : channels) {
                                // Mention data is cleared on the shared content object before each
                                // send, so forwarded copies never re-mention the original
                                // recipients.
                                messageContent.mentionAll = 0;
                                messageContent.mentionInfo = null;
                                WKMsgSetting setting = new WKMsgSetting();
                                setting.receipt = channel.receipt;
                                WKIM.getInstance().getMsgManager().sendMessage(messageContent, setting, channel.channelID, channel.channelType);
                            }
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.str_forward), 1000).setAction("", v -> {
                            }).show();
                        }
                    }), msg.baseContentMsgModel));
                }
            }));
        }
        WKDialogUtils.getInstance().showBottomSheet(this, getString(R.string.wk_video), false, true, list);

    }

    /**
     * releasePreview and cancelResolution run before super.finish(), so the lease and pending
     * callbacks are dropped even if onDestroy runs later.
     */
    @Override
    public void finish() {
        releasePreview();
        cancelResolution();
        super.finish();
        WKIM.getInstance().getMsgManager().removeRefreshMsgListener("play_video");
        if (!TextUtils.isEmpty(clientMsgNo)) {
            // An unviewed flame message gets its viewed time stored locally and is reported
            // through the "video_viewed" endpoint when the player closes.
            if (msg != null && msg.flame == 1 && msg.viewed == 0) {
                WKIM.getInstance().getMsgManager().updateViewedAt(1, WKTimeUtils.getInstance().getCurrentMills(), clientMsgNo);
                EndpointManager.getInstance().invoke("video_viewed", clientMsgNo);
            }
        }

    }

    private String previewLeaseId;

    /**
     * Clears the id after releasing, so repeated calls from finish, onDestroy and the session
     * listener pass null.
     */
    private void releasePreview() {
        MediaPreviewFiles.release(previewLeaseId);
        previewLeaseId = null;
    }


    /**
     * Looks up by clientMsgNo first and falls back to messageId only when that gives no message;
     * the result is also stored in the msg field.
     */
    private WKMsg getMsg() {
        if (!TextUtils.isEmpty(clientMsgNo)) {
            msg = WKIM.getInstance().getMsgManager().getWithClientMsgNO(clientMsgNo);
        }
        if (msg == null) {
            msg = WKIM.getInstance().getMsgManager().getWithMessageID(messageId);
        }
        return msg;
    }
}
