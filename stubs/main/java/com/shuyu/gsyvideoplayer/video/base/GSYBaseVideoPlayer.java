/*
 * Stand-in for GSYVideoPlayer's player view (com.shuyu.gsyvideoplayer, not served by the registry;
 * the real one decodes through native ijkplayer/ExoPlayer). It decodes and shows nothing: it keeps
 * the player's state and "plays" a URL by reading its bytes on a worker thread, firing onPrepared
 * when the first bytes arrive, onAutoComplete when the stream ends and onPlayError when it cannot
 * be read, on the main thread. file: URLs are read from disk; http(s) URLs with a GET (the code's
 * https hosts go where the app's stand-in setting sends them, WKApiConfig.route). With caching on,
 * a remote stream is kept in the cache folder and played from there the next time.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chat.base.config.WKApiConfig;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GSYBaseVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0, CURRENT_STATE_PREPAREING = 1, CURRENT_STATE_PLAYING = 2,
            CURRENT_STATE_PAUSE = 5, CURRENT_STATE_AUTO_COMPLETE = 6, CURRENT_STATE_ERROR = 7;
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout thumbLayout;
    private final TextView titleTextView;
    private final ImageView backButton;
    private final ImageView fullscreenButton;
    private String url;
    private boolean cacheWithPlay;
    private File cachePath;
    private VideoAllCallBack videoAllCallBack;
    private int currentState = CURRENT_STATE_NORMAL;
    /** Bumped by every start and release: a worker of an older generation reports nothing. */
    private volatile long generation;

    public GSYBaseVideoPlayer(Context context) {
        this(context, null);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbLayout = new FrameLayout(context);
        addView(thumbLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleTextView = new TextView(context);
        addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_media_previous);
        addView(backButton, new LayoutParams(120, 120, Gravity.TOP | Gravity.START));
        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        addView(fullscreenButton, new LayoutParams(120, 120, Gravity.BOTTOM | Gravity.END));
    }

    /** The URL to play, whether to cache it while playing, the cache folder and the title. */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.cachePath = cachePath;
        titleTextView.setText(title);
        currentState = CURRENT_STATE_NORMAL;
        return true;
    }

    public void setThumbImageView(View view) {
        thumbLayout.removeAllViews();
        if (view != null) thumbLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    /** The player in use (this one: the stand-in has no separate full-screen player). */
    public GSYBaseVideoPlayer getCurrentPlayer() {
        return this;
    }

    public int getCurrentState() {
        return currentState;
    }

    public String getPlayUrl() {
        return url;
    }

    public void startPlayLogic() {
        long current = ++generation;
        currentState = CURRENT_STATE_PREPAREING;
        String playUrl = url;
        File cacheFile = cacheWithPlay && playUrl != null && playUrl.startsWith("http")
                ? ProxyCacheManager.cacheFile(cachePath, playUrl) : null;
        Thread worker = new Thread(() -> play(current, playUrl, cacheFile), "gsy-stand-in-player");
        worker.setDaemon(true);
        worker.start();
    }

    public void onVideoPause() {
        if (currentState == CURRENT_STATE_PLAYING) currentState = CURRENT_STATE_PAUSE;
    }

    public void onVideoResume() {
        if (currentState == CURRENT_STATE_PAUSE) currentState = CURRENT_STATE_PLAYING;
    }

    /** Stops the playback; nothing more is reported for it. */
    public void release() {
        generation++;
        currentState = CURRENT_STATE_NORMAL;
    }

    private void play(long current, String playUrl, File cacheFile) {
        byte[] buffer = new byte[16 * 1024];
        File partial = cacheFile == null ? null : new File(cacheFile.getPath() + ".part");
        try (InputStream in = open(playUrl, cacheFile);
             OutputStream cache = partial == null || cacheFile.isFile() ? null : new FileOutputStream(partial)) {
            int read = in.read(buffer);
            if (read <= 0) throw new IOException("no media data");
            report(current, CURRENT_STATE_PLAYING, () -> videoAllCallBack.onPrepared(playUrl, this));
            while (read > 0 && generation == current) {
                if (cache != null) cache.write(buffer, 0, read);
                read = in.read(buffer);
            }
            if (generation != current) return;
            if (cache != null) {
                cache.close();
                if (partial.renameTo(cacheFile)) ProxyCacheManager.trim(cacheFile.getParentFile());
            }
            report(current, CURRENT_STATE_AUTO_COMPLETE, () -> videoAllCallBack.onAutoComplete(playUrl, this));
        } catch (IOException | RuntimeException e) {
            if (partial != null) partial.delete();
            report(current, CURRENT_STATE_ERROR, () -> videoAllCallBack.onPlayError(playUrl, this, e.getMessage()));
        }
    }

    /** Opens a URL's bytes (from the cache file when it is there); the Aliyun player stand-in reads its source with it too. */
    public static InputStream open(String playUrl, File cacheFile) throws IOException {
        if (playUrl == null) throw new IOException("no url");
        if (cacheFile != null && cacheFile.isFile()) return new FileInputStream(cacheFile);
        if (playUrl.startsWith("file:")) return new FileInputStream(new File(playUrl.substring("file://".length())));
        Response response = HTTP.newCall(new Request.Builder().url(WKApiConfig.route(playUrl)).build()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            throw new IOException("HTTP " + response.code());
        }
        return response.body().byteStream();
    }

    private void report(long current, int state, Runnable callback) {
        main.post(() -> {
            if (generation != current) return;
            currentState = state;
            if (videoAllCallBack != null) callback.run();
        });
    }
}
