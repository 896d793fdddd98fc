package cn.telrenix.im.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CreateVideoCallMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.teemode.TeenModeManager;
import com.chat.uikit.TabActivity;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.message.WKConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.lorvevan.wukongim.message.WKConnectionTest;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.CallRoutes;
import stubs.server.ImServer;
import stubs.server.StandInTestRunner;
import stubs.server.StandIns;

/** The call jobs between signed-in users: this app as one side, the other driven through the stand-ins. */
@RunWith(StandInTestRunner.class)
public class CallJobsTest {
    private final ImServer im = StandIns.im();
    /**
     * Every activity controller a test builds, so tearDown can destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private String me;
    /**
     * bob's session as [uid, token], sent as headers on his HTTP calls.
     */
    private String[] bob;

    @Before
    public void signIn() {
        // The app's singletons outlive each boot here, unlike a process: a pending-call lookup that
        // an earlier test class left in flight lost its answer when that run's looper was cleared.
        ReflectionHelpers.setField(GGVideoApplication.getInstance(), "pendingRecoveryInFlight", false);
        // A nanoTime suffix gives each test a fresh user, so rooms and state from earlier tests
        // never match.
        String[] session = im.signIn("me" + System.nanoTime());
        UserInfoEntity user = new UserInfoEntity();
        user.uid = me = session[0];
        user.token = session[1];
        user.name = "me";
        WKConfig.getInstance().saveUserInfo(user);
        bob = im.signIn("bob" + System.nanoTime());
        WKConnectionTest.await(() -> im.isOnline(me));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            try {
                // A screen that has already finished may throw on these transitions; the rest are
                // still torn down.
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        TeenModeManager.getInstance().setEnabled(false);
        LiveKitManagerV2.Companion.getInstance().exitCalling(app());
        GGVideoApplication.getInstance().stopRinging();
        // Lets work posted during the teardown steps above run before the next test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A pending-call lookup still under way would stay in flight into the next test's looper.
        WKConnectionTest.await(() -> !(Boolean) field("pendingRecoveryInFlight"));
    }

    @Test
    public void outgoingCallLearnsThePeerAcceptedAndBothJoinTheRoom() throws Exception {
        foreground();
        org.json.JSONObject call = new org.json.JSONObject().put("channelId", bob[0]).put("channelName", "bob")
                .put("channelType", 1).put("callType", 2);
        // The app places the call; the endpoint returns true once it has accepted the request.
        assertEquals(true, EndpointManager.getInstance().invoke("live_video_calling", call));
        Activity calling = open(LiveVideoCallingActivity.class);
        WKConnectionTest.await(() -> manager().getRoomConfig() != null);
        String room = manager().getRoomConfig().room_name;
        assertTrue(CallRoutes.ROOMS.get(room).invited.containsKey(bob[0]));
        // bob accepts by joining the room; the answer carries his token for the SFU join.
        JSONObject answer = http("POST", "/v1/rtc/rooms/" + room + "/join", null, bob);
        http("POST", "/v1/rtc/sfu/join", "{\"token\":\"" + answer.getString("token") + "\"}", null);
        WKConnectionTest.await(() -> manager().getPeerAccepted());
        LiveVideoReceivingActivity inCall = open(LiveVideoReceivingActivity.class);
        // Opening the in-call screen must have finished the outgoing-call screen.
        assertTrue(calling.isFinishing());
        WKConnectionTest.await(() -> inCall.getHasRemoteParticipantJoined() && manager().getStartTimeMillis() > 0);
        assertEquals(new HashSet<>(Arrays.asList(me, bob[0])), CallRoutes.ROOMS.get(room).present.keySet());
    }

    @Test
    public void incomingCallRingsAndAnsweringJoinsTheCallersRoomWithNoiseSuppression() throws Exception {
        foreground();
        // A one-to-one call from bob, so the app sees an incoming call while in the foreground.
        String room = call(1, "", me);
        LiveVideoReceivingActivity screen = open(LiveVideoReceivingActivity.class);
        assertEquals(room, screen.getRoomName());
        assertTrue(ringing());
        screen.findViewById(R.id.acceptTv).performClick();
        // Accepting stops the ringtone at once, before the room is joined.
        assertFalse(ringing());
        WKConnectionTest.await(() -> screen.getHasRemoteParticipantJoined() && CallRoutes.ROOMS.get(room).present.containsKey(me));
        assertEquals(room, manager().getAcceptConfig().room_name);
        // Noise suppression is shown to be active by its processor having handled at least one
        // frame.
        WKConnectionTest.await(() -> CallNoiseCancellation.INSTANCE.getProcessor() != null
                && CallNoiseCancellation.INSTANCE.getProcessor().getProcessedFrames() > 0);
    }

    @Test
    public void refusingEndsTheCall() throws Exception {
        foreground();
        String room = call(1, "", me);
        LiveVideoReceivingActivity screen = open(LiveVideoReceivingActivity.class);
        screen.findViewById(R.id.refuseTv).performClick();
        assertFalse(ringing());
        assertTrue(screen.isFinishing());
        WKConnectionTest.await(() -> CallRoutes.ROOMS.get(room).ended);
        // The room records the app's user as the one who refused.
        assertTrue(CallRoutes.ROOMS.get(room).refused.contains(me));
    }

    @Test
    public void callerCancellingWhileWeRingStopsTheRingtoneAndClosesTheScreen() throws Exception {
        foreground();
        String room = call(1, "", me);
        LiveVideoReceivingActivity screen = open(LiveVideoReceivingActivity.class);
        assertTrue(ringing());
        // bob cancels the room while the app is still ringing.
        http("POST", "/v1/rtc/rooms/" + room + "/cancel", null, bob);
        WKConnectionTest.await(screen::isFinishing);
        assertFalse(ringing());
        // The manager's room name is cleared back to the empty string.
        assertEquals("", manager().getRoomName());
    }

    @Test
    public void groupVoiceCallStartsWithTheChosenMembers() throws Exception {
        String[] carol = im.signIn("carol" + System.nanoTime());
        GroupVoiceMeetingActivity screen = startGroupCall(bob[0], carol[0]);
        // The app created the room, so it is the host.
        assertTrue(screen.isHost());
        assertEquals(new HashSet<>(Arrays.asList(bob[0], carol[0])),
                CallRoutes.ROOMS.get(screen.getRoomName()).invited.keySet());
        // Only the app's user is present at first; the invitees have not joined.
        WKConnectionTest.await(() -> screen.members().equals(List.of(me)));
    }

    @Test
    public void groupVoiceCallIsRefusedWithoutMembersAndInTeenMode() {
        foreground();
        int rooms = CallRoutes.ROOMS.size();
        // No members chosen: the endpoint returns false and shows a toast asking for at least one
        // member.
        assertEquals(false, EndpointManager.getInstance().invoke("create_video_call", menu("g0")));
        idle();
        assertEquals("请至少选择一名群成员", ShadowToast.getTextOfLatestToast());
        TeenModeManager.getInstance().setEnabled(true);
        assertEquals(false, EndpointManager.getInstance().invoke("create_video_call", menu("g0", bob[0])));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("青少年模式"));
        // Neither refusal created a room on the server.
        assertEquals(rooms, CallRoutes.ROOMS.size());
    }

    @Test
    public void groupInviteDialogJoinsTheRoom() throws Exception {
        foreground();
        // Channel type 2 makes this a group voice invite in group g2, shown as a dialog while in
        // the foreground.
        String room = call(2, "g2", me);
        WKConnectionTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GroupVoiceMeetingActivity screen = open(GroupVoiceMeetingActivity.class);
        assertEquals(room, screen.getRoomName());
        // The app joined someone else's room, so it is not the host.
        assertFalse(screen.isHost());
        WKConnectionTest.await(() -> screen.members().equals(List.of(me, bob[0])));
    }

    @Test
    public void groupVoiceNotificationJoinsTheRoom() throws Exception {
        // No foreground screen is opened here, so the invite arrives as a notification.
        String room = call(2, "g3", me);
        StatusBarNotification posted = awaitNotification("wk_new_rtc_notification_v3");
        Intent tapped = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
        // Tapping is simulated by launching TabActivity with the notification's saved intent,
        // which then starts the group call screen.
        screens.add(Robolectric.buildActivity(TabActivity.class, tapped).setup());
        GroupVoiceMeetingActivity screen = open(GroupVoiceMeetingActivity.class);
        assertEquals(room, screen.getRoomName());
        WKConnectionTest.await(() -> screen.members().contains(me));
    }

    @Test
    public void moreMembersAreInvitedIntoARunningGroupCall() throws Exception {
        String[] dave = im.signIn("dave" + System.nanoTime());
        GroupVoiceMeetingActivity screen = startGroupCall(bob[0]);
        // No group is set; the room name alone picks the running call to invite into.
        CreateVideoCallMenu menu = menu(null, dave[0]);
        menu.roomName = screen.getRoomName();
        boolean[] invited = new boolean[1];
        menu.onSuccess = () -> invited[0] = true;
        assertEquals(true, EndpointManager.getInstance().invoke("invite_group_voice_members", menu));
        WKConnectionTest.await(() -> invited[0]);
        assertTrue(CallRoutes.ROOMS.get(screen.getRoomName()).invited.containsKey(dave[0]));
        // The screen's invited list shows dave's uid once the invite succeeds.
        assertTrue(((TextView) screen.findViewById(R.id.invitedTv)).getText().toString().contains(dave[0]));
    }

    @Test
    public void pendingCallIsRecoveredAfterReconnecting() throws Exception {
        foreground();
        // A shorter reconnect delay keeps the test quick; it is set back to 2000 in finally so
        // later tests do not inherit it.
        WKConnection.getInstance().reconnectDelayMillis = 1_000;
        try {
            // The app is offline when bob calls, so it can only learn of the call by looking it up
            // after reconnecting.
            im.drop(me);
            String room = call(1, "", me);
            LiveVideoReceivingActivity screen = open(LiveVideoReceivingActivity.class);
            assertEquals(room, screen.getRoomName());
        } finally {
            WKConnection.getInstance().reconnectDelayMillis = 2_000;
        }
    }

    @Test
    public void backgroundCallIsRefusedAfter60Seconds() throws Exception {
        // No screen is opened, so the call shows only as a notification.
        String room = call(1, "", me);
        awaitNotification("wk_new_rtc_notification_v3");
        // At 59 s the call is still open; the single second after it reaches 60 s.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(CallRoutes.ROOMS.get(room).ended);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 60 s the notification is withdrawn and the call is refused on the app's behalf.
        assertEquals(0, notifications().getActiveNotifications().length);
        WKConnectionTest.await(() -> CallRoutes.ROOMS.get(room).ended);
        assertTrue(CallRoutes.ROOMS.get(room).refused.contains(me));
    }

    /** bob creates a call room in a channel (one-to-one: "") inviting uids, and is present in it. */
    private String call(int channelType, String channelId, String... uids) throws Exception {
        JSONObject body = new JSONObject();
        // A one-to-one call uses the first invitee's uid as its channel id.
        body.put("channel_id", channelId.isEmpty() ? uids[0] : channelId);
        body.put("channel_type", channelType);
        body.put("call_type", 2);
        body.put("invite_uids", Arrays.asList(uids));
        JSONObject room = http("POST", "/v1/rtc/rooms", body.toJSONString(), bob);
        // bob joins the SFU with the room's token, so he is present before the app answers.
        http("POST", "/v1/rtc/sfu/join", "{\"token\":\"" + room.getString("token") + "\"}", null);
        return room.getString("room_name");
    }

    /**
     * Starts a group voice call in group g1 from the app and returns its screen once onSuccess has
     * run.
     */
    private GroupVoiceMeetingActivity startGroupCall(String... uids) {
        foreground();
        CreateVideoCallMenu menu = menu("g1", uids);
        boolean[] started = new boolean[1];
        menu.onSuccess = () -> started[0] = true;
        assertEquals(true, EndpointManager.getInstance().invoke("create_video_call", menu));
        WKConnectionTest.await(() -> started[0]);
        return open(GroupVoiceMeetingActivity.class);
    }

    /**
     * Channel and call type are 2 for each menu; each uid is added as a channel of type 1, and
     * group may be null.
     */
    private static CreateVideoCallMenu menu(String group, String... uids) {
        CreateVideoCallMenu menu = new CreateVideoCallMenu();
        menu.channelID = group;
        menu.channelType = 2;
        menu.callType = 2;
        menu.WKChannels = new ArrayList<>();
        for (String uid : uids) menu.WKChannels.add(new WKChannel(uid, (byte) 1));
        return menu;
    }

    private void foreground() {
        screens.add(Robolectric.buildActivity(TabActivity.class).setup());
    }

    /** Builds the next started activity of this class. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes each intent, so started activities of other classes are
        // dropped while polling.
        WKConnectionTest.await(() -> {
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) next[0] = intent;
            return next[0] != null;
        });
        // Setting up the controller runs the activity through create, start and resume with the
        // intent the app sent.
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        screens.add(controller);
        return controller.get();
    }

    private StatusBarNotification awaitNotification(String channel) {
        StatusBarNotification[] found = new StatusBarNotification[1];
        WKConnectionTest.await(() -> {
            // If several notifications match the channel, the last one listed is used.
            for (StatusBarNotification posted : notifications().getActiveNotifications()) {
                Notification notification = posted.getNotification();
                if (channel.equals(notification.getChannelId())) found[0] = posted;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean ringing() {
        // The application's private player field is non-null only while a ringtone plays.
        return field("player") != null;
    }

    private static Object field(String name) {
        try {
            Field field = GGVideoApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(GGVideoApplication.getInstance());
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    private static LiveKitManagerV2 manager() {
        return LiveKitManagerV2.Companion.getInstance();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject http(String method, String path, String body, String[] session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandIns.api().origin() + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("uid", session[0]);
            connection.setRequestProperty("token", session[1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        return JSON.parseObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void idle() {
        // Runs main-looper tasks that are already due, so posted toasts appear.
        ShadowLooper.idleMainLooper();
    }

}
