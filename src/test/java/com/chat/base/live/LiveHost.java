package com.chat.base.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.ApiServer;
import stubs.server.MediaRoutes;
import stubs.server.StandIns;

/**
 * The example host: a WebView screen that builds the controller, bridges the page's
 * request(json) to request(json, Response) and the replies back to the page, and forwards the
 * lifecycle and permission results. Events and replies the page gets are kept for the tests.
 */
final class LiveHost {
    final ApiServer server;
    final MediaRoutes media;
    final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
    final Activity activity = screen.get();
    final List<JSONObject> replies = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();
    final WebView web = new WebView(activity) {
        @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
            int at = script.indexOf("{detail:");
            if (at >= 0) events.add(json(script.substring(at + 8, script.lastIndexOf("}));"))));
        }
    };
    final FrameLayout surface = new FrameLayout(activity);
    final LiveMediaController controller;
    volatile boolean trusted = true;
    Boolean immersive;

    /** The page's bridge object (what addJavascriptInterface exposes as window.zhongheLive). */
    final class Bridge {
        @JavascriptInterface public void request(String json) {
            controller.request(json, reply -> {
                replies.add(json(reply));
                web.evaluateJavascript("window.zhongheLiveReply(" + JSONObject.quote(reply) + ");", null);
            });
        }
    }

    LiveHost(String page) throws Exception {
        server = new ApiServer(0, StandIns.tls());
        MediaRoutes.install(server);
        media = MediaRoutes.of(server);
        FrameLayout root = new FrameLayout(activity);
        root.addView(web);
        root.addView(surface);
        activity.setContentView(root);
        screen.start().resume().visible();
        // Robolectric's WebView keeps no frame from layout; give it the size of a 1080x1920 page.
        ReflectionHelpers.setField(web, "mRight", 1080);
        ReflectionHelpers.setField(web, "mBottom", 1920);
        controller = new LiveMediaController(activity, web, surface, () -> trusted, true, value -> immersive = value);
        web.addJavascriptInterface(new Bridge(), "zhongheLive");
        web.loadUrl(page == null ? server.origin() + "/live/room" : page);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        idle();
    }

    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(text, e); }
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
        new Bridge().request(request.toString());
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

    /** Runs the main looper with its clock moving along with real time until the condition holds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events " + events + " replies " + replies, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Stops, waits until the engine is released, and closes page and servers. */
    void close() throws Exception {
        trusted = true;
        controller.onResume();
        send("stop");
        until(() -> {
            try { return "IDLE".equals(send("status").optString("code")); } catch (Exception e) { throw new AssertionError(e); }
        });
        controller.close();
        server.close();
    }
}
