package com.chat.base.player;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the player bridges over the Aliyun player. One bridge lives per tag: a new bridge for a
 * tag releases the players of the one it replaces, so two pages never play at once.
 */
public final class AliyunPlayerRuntime {

    private static final Map<String, ShortDramaPlayerBridge> BRIDGES = new HashMap<>();

    private AliyunPlayerRuntime() {
    }

    public static synchronized ShortDramaPlayerBridge createBridge(Context context, String tag, ViewGroup videoHost,
                                                                   ShortDramaPlayerBridge.Listener listener) {
        ShortDramaPlayerBridge previous = BRIDGES.remove(tag);
        if (previous != null) previous.releaseAll();
        ShortDramaPlayerBridge bridge = new ShortDramaPlayerBridge(context.getApplicationContext(), videoHost, listener);
        BRIDGES.put(tag, bridge);
        return bridge;
    }
}
