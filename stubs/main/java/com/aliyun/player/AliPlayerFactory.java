/*
 * Stand-in for the Aliyun player SDK's factory (com.aliyun.player.AliPlayerFactory) and its
 * player: it keeps the source, display and state, and fires the prepared, state and
 * error callbacks on the main looper as the SDK does; it decodes and renders nothing. prepare()
 * reads the source's first bytes on a worker thread, as the GSYVideoPlayer stand-in reads its URL
 * (file: from disk, http(s) with a GET): prepared when they arrive, error when it cannot read them.
 */
package com.aliyun.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.player.source.UrlSource;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.io.IOException;
import java.io.InputStream;

public final class AliPlayerFactory {

    private AliPlayerFactory() {
    }

    public static AliPlayer createAliPlayer(Context context) {
        return new StandInPlayer();
    }

    private static final class StandInPlayer implements AliPlayer {
        private final Handler main = new Handler(Looper.getMainLooper());
        private UrlSource source;
        private SurfaceHolder display;
        private int state = idle;
        private OnPreparedListener onPrepared;
        private OnStateChangedListener onStateChanged;
        private OnErrorListener onError;

        private void state(int next) {
            if (state == next) return;
            state = next;
            OnStateChangedListener listener = onStateChanged;
            if (listener != null) main.post(() -> listener.onStateChanged(next));
        }

        @Override public void setDataSource(UrlSource source) {
            this.source = source;
            state(initalized);
        }

        @Override public void setDisplay(SurfaceHolder holder) {
            display = holder;
        }

        @Override public void prepare() {
            UrlSource requested = source;
            if (requested == null || requested.getUri() == null || requested.getUri().isEmpty()) {
                failed(requested, "no source");
                return;
            }
            Thread worker = new Thread(() -> {
                try (InputStream in = GSYBaseVideoPlayer.open(requested.getUri(), null)) {
                    if (in.read() < 0) throw new IOException("no media data");
                } catch (IOException | RuntimeException e) {
                    main.post(() -> failed(requested, String.valueOf(e.getMessage())));
                    return;
                }
                main.post(() -> {
                    if (source != requested) return;
                    state(prepared);
                    OnPreparedListener listener = onPrepared;
                    if (listener != null) main.post(listener::onPrepared);
                });
            }, "aliyun-stand-in-player");
            worker.setDaemon(true);
            worker.start();
        }

        /** Reports an error for the source, unless another source (or release) replaced it. */
        private void failed(UrlSource requested, String message) {
            if (source != requested) return;
            state(error);
            OnErrorListener listener = onError;
            if (listener != null) main.post(() -> listener.onError(new ErrorInfo(-1, message)));
        }

        @Override public void start() {
            if (state == prepared || state == paused || state == completion) state(started);
        }

        @Override public void pause() {
            if (state == started) state(paused);
        }

        @Override public void release() {
            source = null;
            display = null;
            onPrepared = null;
            onStateChanged = null;
            onError = null;
            state = idle;
        }

        @Override public void setOnPreparedListener(OnPreparedListener listener) {
            onPrepared = listener;
        }

        @Override public void setOnStateChangedListener(OnStateChangedListener listener) {
            onStateChanged = listener;
        }

        @Override public void setOnErrorListener(OnErrorListener listener) {
            onError = listener;
        }
    }
}
