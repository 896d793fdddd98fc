/*
 * Stand-in for the Aliyun player SDK (com.aliyun.sdk.android:AliyunPlayer, not served by the
 * registry): the player interface with the listener types and states that
 * com.chat.base.player.ShortDramaPlayerBridge uses. No media is decoded.
 */
package com.aliyun.player;

import android.view.SurfaceHolder;

import com.aliyun.player.source.UrlSource;

public interface IPlayer {
    int idle = 0;
    int initalized = 1;
    int prepared = 2;
    int started = 3;
    int paused = 4;
    int completion = 6;
    int error = 7;

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    final class ErrorInfo {
        private final int code;
        private final String msg;

        public ErrorInfo(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }

    void setDataSource(UrlSource source);

    void setDisplay(SurfaceHolder holder);

    void prepare();

    void start();

    void pause();

    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnStateChangedListener(OnStateChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);
}
