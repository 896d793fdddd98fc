package com.chat.base.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The native players behind the short-drama page: one Aliyun player per page-side player id, each
 * drawing into its own surface in the video host. A player plays only while the page asks for it
 * (its intent), the host page is trusted and no host audio interruption is active.
 */
public final class ShortDramaPlayerBridge {

    public enum HostAudioInterruption {
        LIFECYCLE
    }

    public interface Listener {
        void onEvent(Event event);
    }

    /** One player event for the page. */
    public static final class Event {
        public final String type;
        public final String playerId;
        public final JSONObject data;

        Event(String type, String playerId, JSONObject data) {
            this.type = type;
            this.playerId = playerId;
            this.data = data;
        }
    }

    private static final class Slot {
        AliPlayer player;
        SurfaceView surface;
        String url;
        boolean play;
        boolean prepared;
    }

    private final Context context;
    private final ViewGroup host;
    private final Listener listener;
    private final Map<String, Slot> players = new LinkedHashMap<>();
    private final Set<HostAudioInterruption> interruptions = EnumSet.noneOf(HostAudioInterruption.class);
    private boolean hostTrusted;

    ShortDramaPlayerBridge(Context context, ViewGroup host, Listener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    /**
     * The host's trust, given with each page message that passed the origin checks and on resume;
     * cleared by releaseAll.
     */
    public void updateHostTrust(boolean originTrusted, boolean mainFrame) {
        hostTrusted = originTrusted && mainFrame;
        for (Slot slot : players.values()) apply(slot);
    }

    /** Opens a source in the player of that id (made on first use); the same source is kept. */
    public void load(String playerId, String url) {
        Slot current = players.get(playerId);
        if (current != null && url.equals(current.url)) return;
        if (current != null) release(playerId);
        Slot slot = new Slot();
        slot.url = url;
        slot.player = AliPlayerFactory.createAliPlayer(context);
        slot.surface = new SurfaceView(context);
        host.addView(slot.surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slot.player.setDisplay(slot.surface.getHolder());
        slot.player.setOnPreparedListener(() -> {
            if (players.get(playerId) != slot) return;
            slot.prepared = true;
            emit("prepared", playerId, null, null);
            apply(slot);
        });
        slot.player.setOnStateChangedListener(state -> {
            if (players.get(playerId) == slot) emit("state", playerId, "state", stateName(state));
        });
        slot.player.setOnErrorListener(error -> {
            if (players.get(playerId) == slot) emit("error", playerId, "message", error.getCode() + ":" + error.getMsg());
        });
        UrlSource source = new UrlSource();
        source.setUri(url);
        slot.player.setDataSource(source);
        players.put(playerId, slot);
        slot.player.prepare();
    }

    /** The page's wish for one player; false when no player has that id. */
    public boolean setIntent(String playerId, boolean play) {
        Slot slot = players.get(playerId);
        if (slot == null) return false;
        slot.play = play;
        apply(slot);
        return true;
    }

    /** Pauses every player and drops their wish to play. */
    public void stopAudio() {
        for (Slot slot : players.values()) {
            slot.play = false;
            apply(slot);
        }
    }

    public void release(String playerId) {
        Slot slot = players.remove(playerId);
        if (slot == null) return;
        slot.player.release();
        host.removeView(slot.surface);
        emit("released", playerId, null, null);
    }

    /** Stops and releases every player; the next page must earn trust again. */
    public void releaseAll() {
        for (String playerId : new ArrayList<>(players.keySet())) release(playerId);
        hostTrusted = false;
    }

    public void onHostAudioInterruptionStarted(HostAudioInterruption reason) {
        interruptions.add(reason);
        for (Slot slot : players.values()) apply(slot);
    }

    public void onHostAudioInterruptionEnded(HostAudioInterruption reason) {
        interruptions.remove(reason);
        for (Slot slot : players.values()) apply(slot);
    }

    private void apply(Slot slot) {
        if (!slot.prepared) return;
        if (slot.play && hostTrusted && interruptions.isEmpty()) slot.player.start();
        else slot.player.pause();
    }

    private void emit(String type, String playerId, String key, String value) {
        JSONObject data = new JSONObject();
        try {
            if (key != null) data.put(key, value);
        } catch (JSONException ignored) {
        }
        listener.onEvent(new Event(type, playerId, data));
    }

    private static String stateName(int state) {
        switch (state) {
            case IPlayer.initalized: return "initialized";
            case IPlayer.prepared: return "prepared";
            case IPlayer.started: return "playing";
            case IPlayer.paused: return "paused";
            case IPlayer.completion: return "completed";
            case IPlayer.error: return "error";
            default: return "idle";
        }
    }
}
