package com.chat.base.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import stubs.host.LiveHostActivity;
import stubs.server.ApiServer;
import stubs.server.MediaRoutes;
import stubs.server.StandIns;

/**
 * The tests' side of the example host (stubs.host.LiveHostActivity): opens it on a page of the
 * API stand-in, acts as the page (its requests through the host's bridge, the replies and events
 * the page is sent kept for the tests) and as the user, who allows what the page asks for.
 */
final class LiveHost {
    final ApiServer server = StandIns.api();
    final MediaRoutes media = MediaRoutes.of(server);
    final ActivityController<Page> screen;
    final Page activity;
    final WebView web;
    final FrameLayout surface;
    final LiveMediaController controller;
    final List<JSONObject> replies, events;
    private ShadowActivity.PermissionsRequest answered;
    private boolean stopped;

    /** The example host, with a WebView that keeps what the page is sent. */
    public static class Page extends LiveHostActivity {
        final List<JSONObject> replies = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();

        @Override protected WebView page() {
            return new WebView(this) {
                @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
                    String reply = "window.zhongheLiveReply(";
                    if (script.startsWith(reply)) replies.add(json(script.substring(reply.length())));
                    int at = script.indexOf("{detail:");
                    if (at >= 0) events.add(json(script.substring(at + 8, script.lastIndexOf("}));"))));
                }
            };
        }
    }

    LiveHost(String page) throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        screen = Robolectric.buildActivity(Page.class, new Intent().putExtra("page", page == null ? server.origin() + "/live/room" : page));
        activity = screen.setup().get();
        web = activity.web;
        surface = activity.surface;
        controller = activity.controller;
        replies = activity.replies;
        events = activity.events;
        // Robolectric's WebView keeps no frame from layout; give it the size of a 1080x1920 page.
        ReflectionHelpers.setField(web, "mRight", 1080);
        ReflectionHelpers.setField(web, "mBottom", 1920);
        idle();
    }

    /** A JSON object from its text, or from a JavaScript string literal of it. */
    static JSONObject json(String text) {
        try { return new JSONObject(text.startsWith("\"") ? (String) new JSONTokener(text).nextValue() : text); } catch (Exception e) { throw new AssertionError(text, e); }
    }

    /** A JSON object from key/value pairs. */
    static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); } catch (Exception e) { throw new AssertionError(e); }
        return object;
    }

    /** The page sends an action; returns the reply it got, if any came at once. */
    JSONObject send(String action, Object... pairs) throws Exception {
        int before = replies.size();
        JSONObject request = obj("protocolVersion", 1, "action", action);
        for (int i = 0; i < pairs.length; i += 2) request.put((String) pairs[i], pairs[i + 1]);
        ((LiveHostActivity.Bridge) shadowOf(web).getJavascriptInterface("zhongheLive")).request(request.toString());
        idle();
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    static JSONObject capture(boolean mic, boolean camera) {
        return obj("microphoneEnabled", mic, "cameraEnabled", camera);
    }

    /** Starts publishing a session; device sessions use the capture protocol with this capture. */
    JSONObject start(MediaRoutes.Session session, JSONObject capture) throws Exception {
        JSONObject ticket = session.deviceId == null ? obj("nativeToken", session.ticket)
                : obj("deviceToken", session.ticket, "deviceId", session.deviceId, "revision", 1, "controllerEpoch", 1);
        int before = replies.size();
        send("start", "apiOrigin", server.origin(), "sessionId", session.id, "mediaDevice", ticket,
                "initialCapturePolicy", capture, "captureProtocolVersion", 1, "operationGeneration", 1,
                "frame", obj("x", 0, "y", 0, "width", 1, "height", 0.6));
        until(() -> replies.size() > before);
        return replies.get(replies.size() - 1);
    }

    JSONObject event(String state) {
        until(() -> events.stream().anyMatch(e -> state.equals(e.optString("state"))));
        return events.stream().filter(e -> state.equals(e.optString("state"))).reduce((a, b) -> b).get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the app, and comes back to it. */
    void background() {
        screen.pause().stop();
        stopped = true;
    }

    void foreground() {
        screen.restart().resume();
        stopped = false;
    }

    /**
     * Runs the main looper with its clock moving along with real time until the condition holds;
     * the user allows what a permission prompt asks for.
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events " + events + " replies " + replies, System.currentTimeMillis() < end);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Stops, waits until the engine is released, and closes the screen. */
    void close() throws Exception {
        activity.trusted = true;
        if (stopped) foreground();
        send("stop");
        until(() -> {
            try { return "IDLE".equals(send("status").optString("code")); } catch (Exception e) { throw new AssertionError(e); }
        });
        screen.pause().stop().destroy();
    }
}
