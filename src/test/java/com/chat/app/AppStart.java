package com.chat.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.dialog.SendCrystalGiftDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcStandInRooms;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.lorvevan.wukongim.entity.WKChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.host.LiveHostActivity;
import stubs.server.MediaRoutes;
import stubs.server.StandIns;
import stubs.server.StandInTestRunner;

/**
 * The README's start (not a test: surefire runs it only by name). With the stand-in servers up,
 * Robolectric has created the app's Application; this signs in through the sign-in stand-in,
 * stores the session, opens the activity named by -Dstart.activity (default: the launcher),
 * runs the main looper (with -Dstart.dialog=send, shows the gold-bean send dialog to the extra
 * channel_id over it), prints the screen's visible text and writes target/start/screen.png.
 * -Dstart.call=NAME: the user NAME calls the signed-in user; the screen is the one the app opens.
 * -Dstart.live=camera-on|camera-off (with the example host stubs.host.LiveHostActivity): the page's
 * part, a session on the media stand-in, its grant with that camera and a placeholder image, started
 * through the host's bridge.
 */
@RunWith(StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.user", "demo");
        UserInfoEntity user = JSON.parseObject(post(StandIns.api().origin() + "/v1/user/login",
                "{\"name\":\"" + name + "\"}"), UserInfoEntity.class);
        WKConfig.getInstance().saveUserInfo(user);
        System.out.println("signed in as " + user.name + " (uid " + user.uid + ")");
        String target = System.getProperty("start.activity", "com.chat.uikit.TabActivity");
        Intent intent = new Intent().setClassName("com.chat.app", target);
        String live = System.getProperty("start.live");
        if (live != null) {
            intent.putExtra("page", StandIns.api().origin() + "/live/room");
            // The user has allowed the microphone and camera.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // Typed extras: key:long=1700000000, key:boolean=true; plain key=value is a string.
            if (key.endsWith(":long")) intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
            else if (key.endsWith(":boolean")) intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(target), intent).setup();
        ShadowLooper.idleMainLooper();
        if (System.getProperty("start.call") != null) controller = call(user.uid, System.getProperty("start.call"));
        Activity activity = controller.get();
        if (live != null) live((LiveHostActivity) activity, "camera-on".equals(live));
        View root = activity.getWindow().getDecorView();
        if ("send".equals(System.getProperty("start.dialog"))) { // the gold-bean send dialog over the screen
            Dialog send = new SendCrystalGiftDialog(activity, new WKChannel(intent.getStringExtra("channel_id"), (byte) 1));
            send.show();
            ShadowLooper.idleMainLooper();
            root = send.getWindow().getDecorView();
        }
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("screen " + activity.getClass().getName() + ":\n" + text);
        File out = new File("target/start");
        out.mkdirs();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: " + new File(out, "screen.png").getAbsolutePath());
    }

    private static void visibleText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visibleText(group.getChildAt(i), out);
        }
    }

    /** NAME signs in and calls uid; returns the screen the app starts for the call, opened. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> call(String uid, String name) throws Exception {
        until(() -> StandIns.im().isOnline(uid));
        String api = StandIns.api().origin();
        UserInfoEntity caller = JSON.parseObject(post(api + "/v1/user/login", "{\"name\":\"" + name + "\"}"), UserInfoEntity.class);
        JSONObject room = JSON.parseObject(post(api + "/v1/rtc/rooms", "{\"channel_id\":\"" + uid
                + "\",\"channel_type\":1,\"call_type\":2,\"invite_uids\":[\"" + uid + "\"]}", caller.uid, caller.token));
        post(api + "/v1/rtc/sfu/join", "{\"token\":\"" + room.getString("token") + "\"}");
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        System.out.println(name + " calls; ringtone " + (audio.getMode() == AudioManager.MODE_RINGTONE ? "playing" : "silent"));
        return Robolectric.buildActivity((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup();
    }

    /**
     * The page's part with the example host: a device session on the media stand-in whose grant
     * has the camera on or off, with a placeholder image for the camera while it is off, started
     * through the host's bridge; once it publishes, prints what the page last got and what the
     * session's video shows.
     */
    private static void live(LiveHostActivity host, boolean camera) throws Exception {
        MediaRoutes.Session session = MediaRoutes.of(StandIns.api()).open(true);
        session.camera = camera;
        session.placeholder(0xff0000);
        host.new Bridge().request(new org.json.JSONObject().put("protocolVersion", 1).put("action", "start")
                .put("apiOrigin", StandIns.api().origin()).put("sessionId", session.id)
                .put("mediaDevice", new org.json.JSONObject().put("deviceToken", session.ticket)
                        .put("deviceId", session.deviceId).put("revision", 1).put("controllerEpoch", 1))
                .put("initialCapturePolicy", new org.json.JSONObject().put("microphoneEnabled", true).put("cameraEnabled", true))
                .put("captureProtocolVersion", 1).put("operationGeneration", 1)
                .put("frame", new org.json.JSONObject().put("x", 0).put("y", 0).put("width", 1).put("height", 0.6)).toString());
        String[] status = {""};
        AliRtcStandInRooms.Member[] self = new AliRtcStandInRooms.Member[1];
        until(() -> {
            host.new Bridge().request("{\"protocolVersion\":1,\"action\":\"status\"}");
            ShadowLooper.idleMainLooper();
            status[0] = shadowOf(host.web).getLastEvaluatedJavascript();
            self[0] = AliRtcStandInRooms.member(session.channelId, session.userId);
            return status[0].contains("PUBLISHING") && self[0] != null && (camera || self[0].frame != null && self[0].frame[0] == 82);
        });
        System.out.println("the live page last got: " + status[0]);
        System.out.println("its video shows: " + (camera ? "the camera" : "the placeholder image (red)"));
    }

    /** Runs the main looper along with real time until the condition holds (15 s at most). */
    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static String post(String url, String body, String... session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        if (session.length == 2) {
            connection.setRequestProperty("uid", session[0]);
            connection.setRequestProperty("token", session[1]);
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
