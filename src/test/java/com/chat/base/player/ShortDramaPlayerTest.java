/*
 * Drives a ShortDramaPlayerBridge through ShortDramaPlayerTransport's JSON request-and-ack
 * interface and reads the player's state back from the bridge's event stream. Every command goes
 * through send, which checks that the ack echoes the requestId and then drains the main looper.
 * state() returns the newest "state" event. The first test walks a page through prepare, trust,
 * host interruptions, stopAudio, rejected commands and release, and then checks event
 * serialisation. The second points the source at a closed local port and waits for an error. JUnit
 * builds a new instance for each test, so each test gets its own bridge, host and event list.
 */
package com.chat.base.player;

import static com.lorvevan.wukongim.message.WKConnectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class ShortDramaPlayerTest {
    /**
     * Every bridge event lands here in order, because events::add is the listener given to
     * createBridge.
     */
    private final List<ShortDramaPlayerBridge.Event> events = new ArrayList<>();
    /**
     * The player's view is attached here: one child once prepared, none after releaseAll.
     */
    private final FrameLayout host = new FrameLayout(RuntimeEnvironment.getApplication());
    private final ShortDramaPlayerBridge bridge =
            AliyunPlayerRuntime.createBridge(RuntimeEnvironment.getApplication(), "test", host, events::add);
    private final ShortDramaPlayerTransport transport = new ShortDramaPlayerTransport(bridge);

    @Test
    public void pagePlaysOnlyWhileTrustedAndUninterruptedAndStopsOnStopAudio() throws Exception {
        JSONObject media = new JSONObject().put("sourcePolicy", "rongyan-published")
                .put("source", new JSONObject().put("url", "https://api.service.example/v1/file/preview/video/demo.mp4"));
        assertAck(true, null, send("setIntent", new JSONObject().put("media", media)
                .put("intent", new JSONObject().put("play", true))));
        // await polls until the condition holds; the play intent alone is only seen to reach
        // "prepared".
        await(() -> "prepared".equals(state()));
        assertEquals(1, host.getChildCount());
        // Playing follows only after the host reports trust.
        bridge.updateHostTrust(true, true);
        assertEquals("playing", state());
        bridge.onHostAudioInterruptionStarted(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
        assertEquals("paused", state());
        bridge.onHostAudioInterruptionEnded(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
        assertEquals("playing", state());
        assertAck(true, null, send("stopAudio", null));
        assertEquals("paused", state());
        bridge.onHostAudioInterruptionEnded(ShortDramaPlayerBridge.HostAudioInterruption.LIFECYCLE);
        assertEquals("paused", state());

        // Each rejection carries its own code: "UNKNOWN_PLAYER" for another playerId,
        // "INVALID_INTENT" for an empty intent, and "UNKNOWN_COMMAND" for seekTo.
        assertAck(false, "UNKNOWN_PLAYER", send("setIntent", new JSONObject().put("playerId", "other")
                .put("intent", new JSONObject().put("play", true))));
        assertAck(false, "INVALID_INTENT", send("setIntent", new JSONObject().put("intent", new JSONObject())));
        assertAck(false, "UNKNOWN_COMMAND", send("seekTo", null));
        bridge.releaseAll();
        assertEquals(0, host.getChildCount());
        assertEquals("released", events.get(events.size() - 1).type);

        // Serialises one event with sequence 7. The raw U+2028 must not appear in the text, yet
        // parsing gives it back, so the serialiser escapes it inside the JSON string.
        String event = ShortDramaPlayerTransport.event(new ShortDramaPlayerBridge.Event("error", "main",
                new JSONObject().put("message", "a\u2028b")), 7, 1234);
        assertFalse(event.contains("\u2028"));
        JSONObject parsed = new JSONObject(event);
        assertEquals(7, parsed.getLong("sequence"));
        assertEquals("a\u2028b", parsed.getJSONObject("data").getString("message"));
    }

    @Test
    public void sourceWithNoServerBehindItReportsAnError() throws Exception {
        int closed;
        // Port 0 lets the system pick a free port. Closing the socket at once leaves that port
        // with nothing listening, so the player's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        JSONObject media = new JSONObject().put("source", new JSONObject().put("url", "http://127.0.0.1:" + closed + "/e1.m3u8"));
        // load is accepted even though the source cannot be reached; the failure only shows later,
        // as state "error" and a final "error" event.
        assertAck(true, null, send("load", new JSONObject().put("media", media)));
        await(() -> "error".equals(state()));
        assertEquals("error", events.get(events.size() - 1).type);
    }

    private JSONObject send(String command, JSONObject payload) throws Exception {
        // The requestId is "r-" plus the command name, so the ack can be matched to the command
        // that caused it.
        JSONObject request = new JSONObject().put("requestId", "r-" + command).put("command", command);
        if (payload != null) request.put("payload", payload);
        JSONObject ack = new JSONObject(transport.request(request.toString()));
        assertEquals("r-" + command, ack.getString("requestId"));
        // Work that the command posted to the main thread runs before the caller asserts on state
        // or events.
        ShadowLooper.idleMainLooper();
        return ack;
    }

    private static void assertAck(boolean accepted, String errorCode, JSONObject ack) {
        assertEquals(accepted, ack.optBoolean("accepted"));
        // org.json's isNull is true for a missing key as well as for JSON null, so an accepted ack
        // compares equal to a null errorCode.
        assertEquals(errorCode, ack.isNull("errorCode") ? null : ack.optString("errorCode"));
    }

    private String state() {
        // Delivers any events still queued on the main looper before scanning.
        ShadowLooper.idleMainLooper();
        for (int i = events.size() - 1; i >= 0; i--) {
            if ("state".equals(events.get(i).type)) return events.get(i).data.optString("state");
        }
        // An empty string means no state event has arrived yet, which keeps await polling.
        return "";
    }
}
