package com.chat.base.player;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The page's player commands, as JSON {requestId, command, payload}, applied to the bridge and
 * answered with an ack {requestId, accepted, errorCode}. A payload's media ({source: {url}}) is
 * opened in the player named by payload.playerId ("main" when absent) before the command runs.
 * Commands: load, setIntent ({intent: {play}}), stopAudio, release.
 */
public final class ShortDramaPlayerTransport {

    private static final List<String> COMMANDS = Arrays.asList("load", "setIntent", "stopAudio", "release");
    private final ShortDramaPlayerBridge bridge;

    public ShortDramaPlayerTransport(ShortDramaPlayerBridge bridge) {
        this.bridge = bridge;
    }

    public String request(String requestJson) throws JSONException {
        JSONObject request = new JSONObject(requestJson);
        JSONObject payload = request.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();
        String playerId = payload.optString("playerId", "main");
        JSONObject media = payload.optJSONObject("media");
        JSONObject source = media == null ? null : media.optJSONObject("source");
        String url = source == null ? "" : source.optString("url");
        String command = request.optString("command");
        String error = null;
        if (!COMMANDS.contains(command)) {
            error = "UNKNOWN_COMMAND";
        } else if (media != null && url.isEmpty()) {
            error = "INVALID_MEDIA";
        } else {
            if (media != null) bridge.load(playerId, url);
            switch (command) {
                case "load":
                    if (media == null) error = "INVALID_MEDIA";
                    break;
                case "setIntent": {
                    JSONObject intent = payload.optJSONObject("intent");
                    Object play = intent == null ? null : intent.opt("play");
                    if (!(play instanceof Boolean)) error = "INVALID_INTENT";
                    else if (!bridge.setIntent(playerId, (Boolean) play)) error = "UNKNOWN_PLAYER";
                    break;
                }
                case "stopAudio":
                    bridge.stopAudio();
                    break;
                default:
                    bridge.release(playerId);
            }
        }
        return new JSONObject()
                .put("requestId", request.optString("requestId"))
                .put("accepted", error == null)
                .put("errorCode", error == null ? JSONObject.NULL : error)
                .toString();
    }

    /**
     * An event as a JavaScript object literal: JSON with the line separators U+2028/U+2029, which
     * end a line in older JavaScript, escaped.
     */
    public static String event(ShortDramaPlayerBridge.Event event, long sequence, long elapsedRealtimeMs) {
        try {
            return new JSONObject()
                    .put("type", event.type)
                    .put("playerId", event.playerId)
                    .put("sequence", sequence)
                    .put("elapsedRealtimeMs", elapsedRealtimeMs)
                    .put("data", event.data)
                    .toString()
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
        } catch (JSONException e) {
            return "{}";
        }
    }
}
