package com.chat.base.live;

import static com.chat.base.live.LiveHost.capture;
import static com.chat.base.live.LiveHost.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.FrameLayout;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcStandInRooms;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.server.StandInTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.server.MediaRoutes;

/** One test per job of the publisher, through the example host against the stand-ins. */
@RunWith(StandInTestRunner.class)
public class LiveMediaControllerTest {
    private LiveHost host;

    @Before public void open() throws Exception { host = new LiveHost(null); }

    @After public void close() throws Exception { host.close(); }

    /**
     * The engine instance is looked up by the activity; tests read camera on/off and camera
     * direction from it.
     */
    private AliRtcEngine engine() { return AliRtcEngine.getInstance(host.activity); }

    @Test public void startAsksForMicrophoneAndCameraThenJoinsAndPublishes() throws Exception {
        // Denying both permissions forces the controller to ask for them; LiveHost.until then
        // grants the request, so start still completes, and the request code checked below proves
        // the prompt happened.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MediaRoutes.Session session = host.media.open(false);
        // A null initial capture policy is passed; with a session from open(false), LiveHost.start
        // sends a nativeToken ticket when the session has no deviceId.
        JSONObject joined = host.start(session, null);
        assertEquals(LiveMediaController.PERMISSION_REQUEST, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertEquals("JOINED", joined.getString("code"));
        assertTrue(joined.getBoolean("active"));
        host.event("JOINED");
        host.event("PUBLISHING");
        AliRtcStandInRooms.Member self = AliRtcStandInRooms.member(session.channelId, session.userId);
        assertTrue(self.audio && self.video);
        assertEquals("PUBLISHING", host.send("status").getString("code"));
    }

    @Test public void refreshRenewsTokenThenRevokedAndExpiredEndTheSession() throws Exception {
        MediaRoutes.Session session = host.media.open(false);
        host.start(session, null);
        // Zeroing the last refresh time and waiting for it to be set again, with at least two
        // renewals on the session, shows the controller refreshing its token while live.
        host.controller.lastAuthRefresh = 0;
        host.until(() -> host.controller.lastAuthRefresh > 0 && session.renewals >= 2);
        session.revoked = true;
        assertEquals("MEDIA_SESSION_REVOKED", host.event("STOPPED").getString("code"));

        // Events are cleared so the later event("STOPPED") finds the new stop, and the test waits
        // for IDLE because a start while still active is refused with LIVE_BUSY.
        host.events.clear();
        host.until(() -> "IDLE".equals(status()));
        MediaRoutes.Session ending = host.media.open(false);
        // A session ending 2.5 s from now runs out while publishing and stops with
        // MEDIA_AUTH_EXPIRED.
        ending.endsAt = System.currentTimeMillis() + 2_500;
        host.start(ending, null);
        assertEquals("MEDIA_AUTH_EXPIRED", host.event("STOPPED").getString("code"));
    }

    /**
     * Wraps the checked exception so the status code can be read inside an until condition.
     */
    private String status() {
        try { return host.send("status").getString("code"); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void previewRunsLocallyThenGoesLive() throws Exception {
        // Preview needs no media session: the camera runs locally and a PREVIEW event is sent
        // before any start.
        JSONObject ready = host.send("preparePreview", "preparationId", "prep-1", "captureProtocolVersion", 1,
                "operationGeneration", 1, "initialCapturePolicy", capture(true, true));
        assertEquals("OK", ready.getString("code"));
        assertEquals("PREVIEW", ready.getString("phase"));
        assertEquals("PREVIEW", host.event("PREVIEW").getJSONObject("captureState").getString("camera"));
        assertTrue(engine().isCameraOn());
        // A session from open(true) then joins with the same capture, and the preview's video goes
        // live in the room.
        MediaRoutes.Session session = host.media.open(true);
        assertEquals("JOINED", host.start(session, capture(true, true)).getString("code"));
        host.event("PUBLISHING");
        assertTrue(AliRtcStandInRooms.member(session.channelId, session.userId).video);
    }

    @Test public void capturePolicyTurnsCameraOffToPlaceholderAndBack() throws Exception {
        MediaRoutes.Session session = host.media.open(true);
        host.start(session, capture(true, true));
        host.event("PUBLISHING");
        // In the capture protocol, plain mute is refused with USE_CAPTURE_POLICY; capture changes
        // go through capturePolicy with a rising operationGeneration.
        assertEquals("USE_CAPTURE_POLICY", host.send("mute", "muted", true).getString("code"));
        // Generation 2 turns the camera off by user choice, yet the room member keeps video,
        // because the session reports a placeholder being published.
        JSONObject off = host.send("capturePolicy", "captureProtocolVersion", 1, "operationGeneration", 2,
                "capturePolicy", capture(true, false));
        assertEquals("OK", off.getString("code"));
        assertEquals("OFF_BY_USER", off.getJSONObject("captureState").getString("camera"));
        assertFalse(engine().isCameraOn());
        host.until(() -> session.observations.stream().anyMatch(o -> Boolean.TRUE.equals(o.get("placeholderPublishing"))));
        assertTrue(AliRtcStandInRooms.member(session.channelId, session.userId).video);
        // Generation 1 is older than the accepted 2, so it is rejected with STALE_MEDIA_STATE and
        // changes nothing.
        assertEquals("STALE_MEDIA_STATE", host.send("capturePolicy", "captureProtocolVersion", 1,
                "operationGeneration", 1, "capturePolicy", capture(true, true)).getString("code"));
        // Generation 3 turns the camera back on.
        host.send("capturePolicy", "captureProtocolVersion", 1, "operationGeneration", 3, "capturePolicy", capture(true, true));
        host.until(() -> engine().isCameraOn());
        assertEquals("OFF_BY_USER", host.send("status").getJSONObject("captureState").getString("placeholder"));
    }

    @Test public void cameraOffGrantPublishesThePlaceholderImage() throws Exception {
        MediaRoutes.Session session = host.media.open(true);
        // The session grants no camera and sets a placeholder colour, so the engine camera stays
        // off although capture asks for it, and the member's published frame comes from the image.
        session.camera = false;
        session.placeholder(0xff0000);
        host.start(session, capture(true, true));
        host.event("PUBLISHING");
        assertFalse(engine().isCameraOn());
        AliRtcStandInRooms.Member self = AliRtcStandInRooms.member(session.channelId, session.userId);
        host.until(() -> self.frame != null && self.frame[0] == 82); // the image's red (luma 82), not black (16)
    }

    @Test public void muteAndSwitchCamera() throws Exception {
        MediaRoutes.Session session = host.media.open(false);
        host.start(session, null);
        assertEquals("OK", host.send("mute", "muted", true).getString("code"));
        host.until(() -> AliRtcStandInRooms.member(session.channelId, session.userId).muted);
        // The engine starts on the front camera, and switchCamera flips it to the rear one.
        assertEquals(AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT, engine().getCurrentCameraDirection());
        assertEquals("OK", host.send("switchCamera").getString("code"));
        assertEquals(AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR, engine().getCurrentCameraDirection());
    }

    @Test public void layoutPlacesTheVideoOverThePage() throws Exception {
        host.start(host.media.open(false), null);
        // Frame values are fractions of the WebView size, which LiveHost fixes at 1080 by 1920: x
        // 0.1 gives leftMargin 108, y 0.2 gives topMargin 384, width 0.5 gives 540.
        host.send("layout", "frame", obj("x", 0.1, "y", 0.2, "width", 0.5, "height", 0.25));
        FrameLayout.LayoutParams local = (FrameLayout.LayoutParams) host.surface.getChildAt(0).getLayoutParams();
        int width = host.web.getWidth(), height = host.web.getHeight();
        assertEquals(1080, width);
        assertEquals((int) (width * 0.1), local.leftMargin);
        assertEquals((int) (height * 0.2), local.topMargin);
        assertEquals((int) (width * 0.5), local.width);
        // A frame wider than the page leaves the earlier width of 540 in place.
        host.send("layout", "frame", obj("x", 0, "y", 0, "width", 3, "height", 1));
        assertEquals((int) (width * 0.5), ((FrameLayout.LayoutParams) host.surface.getChildAt(0).getLayoutParams()).width);
    }

    @Test public void remoteCoHostAppearsAndGoes() throws Exception {
        MediaRoutes.Session session = host.media.open(false).peer("cohost_1", "VIDEO", false, false);
        AliRtcStandInRooms.join(session.channelId, "cohost_1", true, true, false);
        host.start(session, null);
        host.until(() -> host.surface.getChildCount() == 2);
        assertEquals(540, ((FrameLayout.LayoutParams) host.surface.getChildAt(1).getLayoutParams()).leftMargin);
        // When the co-host leaves the room, its view is removed and only the local one remains.
        AliRtcStandInRooms.leave(session.channelId, "cohost_1");
        host.until(() -> host.surface.getChildCount() == 1);
    }

    @Test public void statusAndCapabilities() throws Exception {
        // Before any start, status is IDLE and not active; capabilities replies READY and
        // advertises the placeholder publisher and the RTS viewer.
        JSONObject idle = host.send("status");
        assertEquals("IDLE", idle.getString("code"));
        assertFalse(idle.getBoolean("active"));
        JSONObject capabilities = host.send("capabilities", "viewerRetryInitialization", true);
        assertEquals("READY", capabilities.getString("code"));
        assertTrue(capabilities.getJSONObject("capabilities").getBoolean("placeholderPublisher"));
        assertTrue(capabilities.getBoolean("rtsViewer"));
        host.start(host.media.open(false), null);
        assertTrue(host.send("status").getBoolean("active"));
    }

    @Test public void stopLeavesAndReleases() throws Exception {
        MediaRoutes.Session session = host.media.open(false);
        host.start(session, null);
        // stop replies at once and also sends a STOPPED event with USER_STOP; the session is left,
        // the room member goes away and every video view is removed.
        JSONObject stopped = host.send("stop");
        assertEquals("STOPPED", stopped.getString("code"));
        assertFalse(stopped.getBoolean("active"));
        assertEquals("USER_STOP", host.event("STOPPED").getString("code"));
        host.until(() -> session.left);
        host.until(() -> AliRtcStandInRooms.member(session.channelId, session.userId) == null);
        assertEquals(0, host.surface.getChildCount());
    }

    @Test public void backgroundKeepsAudioUntilTheServiceStops() throws Exception {
        MediaRoutes.Session session = host.media.open(true);
        host.start(session, capture(true, true));
        host.event("PUBLISHING");
        // Robolectric records started services without running them, so the test builds
        // LiveMicrophoneService from the intent the controller started and creates it.
        ServiceController<LiveMicrophoneService> service = Robolectric.buildService(LiveMicrophoneService.class,
                shadowOf(host.activity.getApplication()).getNextStartedService());
        service.create().startCommand(0, 1);
        // Backgrounding with the service running keeps audio: the last event says so, the camera
        // goes off and the session reports background audio publishing.
        host.background();
        assertEquals("APP_BACKGROUNDED_AUDIO_CONTINUES", host.events.get(host.events.size() - 1).getString("code"));
        assertFalse(engine().isCameraOn());
        host.until(() -> session.observations.stream().anyMatch(o -> Boolean.TRUE.equals(o.get("backgroundAudioPublishing"))));
        // Destroying the service interrupts publishing with BACKGROUND_SERVICE_STOPPED, yet
        // renewals keep rising, so the session itself is still held.
        service.destroy();
        assertEquals("BACKGROUND_SERVICE_STOPPED", host.event("INTERRUPTED").getString("code"));
        int renewals = session.renewals;
        host.until(() -> session.renewals > renewals);
        host.foreground();
        // After returning to the foreground, resumeCapture at generation 2 turns the camera on
        // again, and the session reports a resume request while PUBLISHING.
        assertEquals("OK", host.send("resumeCapture", "captureProtocolVersion", 1, "operationGeneration", 2,
                "capturePolicy", capture(true, true)).getString("code"));
        host.until(() -> engine().isCameraOn() && session.observations.stream().anyMatch(
                o -> Boolean.TRUE.equals(o.get("resumeRequested")) && "PUBLISHING".equals(o.get("state"))));
    }

    @Test public void healthReportsPublishingAndInterruption() throws Exception {
        MediaRoutes.Session session = host.media.open(true);
        host.start(session, capture(true, true));
        host.until(() -> session.observations.stream().anyMatch(o -> "PUBLISHING".equals(o.get("state"))
                && Boolean.TRUE.equals(o.get("microphonePublishing")) && Boolean.TRUE.equals(o.get("cameraPublishing"))));
        // A host audio interruption such as a phone call sends INTERRUPTED with AUDIO_INTERRUPTED
        // and is reported to the session.
        host.controller.onHostAudioInterruption("PHONE_CALL", true);
        assertEquals("AUDIO_INTERRUPTED", host.event("INTERRUPTED").getString("code"));
        host.until(() -> session.observations.stream().anyMatch(o -> "INTERRUPTED".equals(o.get("state"))));
        // Resuming while the interruption lasts is refused with AUDIO_IN_USE; the interruption is
        // ended afterwards so the closing stop is not left interrupted.
        assertEquals("AUDIO_IN_USE", host.send("resumeCapture", "captureProtocolVersion", 1, "operationGeneration", 2,
                "capturePolicy", capture(true, true)).getString("code"));
        host.controller.onHostAudioInterruption("PHONE_CALL", false);
    }

    @Test public void immersivePresentationOnlyForHttpsPages() throws Exception {
        // Loading an https page first lets the immersive request succeed.
        host.web.loadUrl("https://live.example/room");
        JSONObject reply = host.send("presentation", "immersive", true);
        assertTrue(reply.getBoolean("success") && reply.getBoolean("immersiveRoom"));
        assertEquals(Boolean.TRUE, host.activity.immersive);
        // A non-boolean immersive value is rejected, and invalidate turns immersive presentation
        // off again.
        assertEquals("INVALID_REQUEST", host.send("presentation", "immersive", "yes").getString("code"));
        host.controller.invalidate();
        assertEquals(Boolean.FALSE, host.activity.immersive);
        host.web.loadUrl(host.server.origin() + "/live/room");
        host.send("presentation", "immersive", true);
        assertEquals(Boolean.FALSE, host.activity.immersive);
    }

    @Test public void requestGateRejectsUntrustedAndBadInput() throws Exception {
        // The pairs are put after the defaults in LiveHost.send, so protocolVersion 2 overrides 1
        // and is refused.
        assertEquals("UNSUPPORTED_PROTOCOL", host.send("status", "protocolVersion", 2).getString("code"));
        assertEquals("ORIGIN_MISMATCH", host.send("start", "apiOrigin", "http://10.0.0.1:80").getString("code"));
        assertEquals("INVALID_MEDIA_SESSION", host.send("start", "apiOrigin", host.server.origin(), "sessionId", "x").getString("code"));
        assertEquals("UNKNOWN_ACTION", host.send("dance").getString("code"));
        // switchCamera before any session is treated as an unknown action.
        assertEquals("UNKNOWN_ACTION", host.send("switchCamera").getString("code"));
        MediaRoutes.Session session = host.media.open(false);
        host.start(session, null);
        // A second start while one session is active is refused with LIVE_BUSY.
        assertEquals("LIVE_BUSY", host.start(host.media.open(false), null).getString("code"));
        // While the activity is marked untrusted, every request is refused; trust is restored
        // before close, which needs status to reach IDLE.
        host.activity.trusted = false;
        assertEquals("UNTRUSTED_LIVE_ENTRY", host.send("status").getString("code"));
        host.activity.trusted = true;
        // After backgrounding without the microphone service, requests are refused as untrusted
        // and publishing stops with APP_BACKGROUNDED.
        host.background();
        assertEquals("UNTRUSTED_LIVE_ENTRY", host.send("layout").getString("code"));
        assertEquals("APP_BACKGROUNDED", host.event("STOPPED").getString("code"));
    }
}
