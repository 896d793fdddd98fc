/*
 * Posts notifications through PushNotificationHelper.INSTANCE to Robolectric's NotificationManager
 * and reads back what is active. Each kind of notification must land on its own channel with the
 * expected importance. The message notification's number follows WKUIKitApplication's unread count
 * and the notification goes away at zero. A message that arrives through StandIns IM must post a
 * notification and raise the count. tearDown puts the unread count back to 0 after each test.
 */
package com.chat.uikit.utils;

import static com.lorvevan.wukongim.message.WKConnectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.HttpLayerTest;
import com.chat.base.utils.MessageNotificationSettings;
import com.chat.uikit.WKUIKitApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import cn.telrenix.im.livekit.LiveVideoReceivingActivity;
import stubs.server.StandIns;
import stubs.server.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class PushNotificationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        WKUIKitApplication.getInstance().setUnreadCount(0);
    }

    @Test
    public void messageMentionNoticeAndCallPostOnTheirOwnChannels() {
        PushNotificationHelper helper = PushNotificationHelper.INSTANCE;
        // A notice first must not make the message channel quiet.
        helper.notifyNotice(context, 3, "系统通知", "公告");
        // Ids 1, 2 and 3 tell the message, mention and notice notifications apart below.
        helper.notifyMessage(context, 1, "bob", "你好", true, true);
        helper.notifyMention(context, 2, "群聊", "有人@了你");
        // The id passed for the call is 0, but the call is posted under
        // CallNotificationIdentity.id("room-1"), as the map lookup below shows.
        helper.notifyCall(context, 0, "bob", "邀请你进行通话",
                new Intent(context, LiveVideoReceivingActivity.class).putExtra("roomName", "room-1"));
        // Maps each active notification id to its channel.
        Map<Integer, String> channels = new HashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            channels.put(posted.getId(), posted.getNotification().getChannelId());
        }
        assertEquals("wk_new_msg_notification_v2", channels.get(1));
        assertEquals("wk_new_msg_notification_v2_4", channels.get(2));
        assertEquals("wk_new_msg_notification_v2_2", channels.get(3));
        assertEquals("wk_new_rtc_notification_v3", channels.get(CallNotificationIdentity.id("room-1")));
        // Plain messages use the default importance, mentions the high one.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("wk_new_msg_notification_v2").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("wk_new_msg_notification_v2_4").getImportance());
        // After these channels exist, inspect returns null for these arguments.
        assertNull(MessageNotificationSettings.inspect(context, true, true));
        // The endpoint cancels only the room-1 call, so the other three stay.
        EndpointManager.getInstance().invoke("cancel_rtc_notification", "room-1");
        assertEquals(3, manager.getActiveNotifications().length);
    }

    @Test
    public void messageBadgeFollowsTheUnreadCount() {
        // Set before posting, so the first post already carries the number 2.
        WKUIKitApplication.getInstance().setUnreadCount(2);
        PushNotificationHelper.INSTANCE.notifyMessage(context, 1, "bob", "你好", true, true);
        assertEquals(2, manager.getActiveNotifications()[0].getNotification().number);
        // Changing the count rewrites the number on the notification already posted.
        WKUIKitApplication.getInstance().setUnreadCount(5);
        assertEquals(5, manager.getActiveNotifications()[0].getNotification().number);
        // A count of zero removes the message notification.
        WKUIKitApplication.getInstance().setUnreadCount(0);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void aMessageFromAnotherUserRaisesTheUnreadCountAndPostsItsNotification() throws Exception {
        UserInfoEntity me = HttpLayerTest.signIn("notified");
        await(() -> StandIns.im().isOnline(me.uid));
        // Read as a baseline, because the count before this delivery is not assumed to be 0.
        int unread = WKUIKitApplication.getInstance().getUnreadCount();
        String sender = StandIns.im().signIn("notifier")[0];
        // A type-9 gift message of asset BRICK; its notification text must be "[金豆]".
        StandIns.im().deliver(sender, me.uid, "{\"type\":9,\"asset_type\":\"BRICK\",\"gift_id\":\"g-n\"}");
        await(() -> manager.getActiveNotifications().length == 1);
        Notification posted = manager.getActiveNotifications()[0].getNotification();
        assertEquals("notifier", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[金豆]", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(unread + 1, posted.number);
        assertEquals(unread + 1, WKUIKitApplication.getInstance().getUnreadCount());
    }
}
