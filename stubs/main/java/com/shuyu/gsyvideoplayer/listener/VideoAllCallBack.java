/*
 * Stand-in for GSYVideoPlayer's VideoAllCallBack (com.shuyu.gsyvideoplayer, not served by the
 * registry): the player's callbacks that the app listens to. Each gets the URL that was played.
 */
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    void onPrepared(String url, Object... objects);

    /** The media was played to its end. */
    void onAutoComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
