package com.chat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/** The video screen's player: the GSY player with a long-press action (saving, on that screen). */
public class VideoPlayer extends GSYBaseVideoPlayer {

    public interface ILongClick {
        void onLongClick();
    }

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLongClick(ILongClick longClick) {
        setOnLongClickListener(longClick == null ? null : v -> {
            longClick.onLongClick();
            return true;
        });
    }
}
