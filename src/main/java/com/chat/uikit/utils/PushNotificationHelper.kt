/*
 * Posts and updates the app's notifications for messages, mentions, notices and calls. Each notify
 * method builds through NotificationCompatUtil.createNotificationBuilder with one of the prepared
 * channels and ends in buildDefaultConfig, which sets the logo small icon and builds the
 * notification. The channels are created when the object is first used and read strings through
 * WKBaseApplication's context, so that context must exist by then. Call notifications use a tag
 * and id derived from the room name, which is how cancelCall finds them. Message notifications
 * carry the unread count that updateMessageBadge later adjusts.
 */
package com.chat.uikit.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.chat.base.WKBaseApplication
import com.chat.base.endpoint.EndpointManager
import com.chat.base.utils.NotificationCompatUtil
import com.chat.uikit.R
import com.chat.uikit.TabActivity
import com.chat.uikit.WKUIKitApplication
import kotlin.jvm.JvmStatic

object PushNotificationHelper {
    /**
     * The vibration pattern 0, 200 starts at once and vibrates for 200 ms; this channel both
     * sounds and vibrates.
     */
    private val MESSAGE = NotificationCompatUtil.Channel(
        channelId = "wk_new_msg_notification_v2",
        channelName = WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        importance = NotificationManager.IMPORTANCE_DEFAULT,
        vibrationPattern = longArrayOf(0, 200),
        soundUri = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg"),
    )
    /**
     * Chosen when neither sound nor vibration is wanted; its own channel id lets it keep settings
     * apart from MESSAGE, since Android stores settings per channel id.
     */
    private val MESSAGE_MUTE = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2_mute",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_DEFAULT,
        null,
        0,
        null,
        null,
        false,
    )
    private val MESSAGE_SOUND_ONLY = NotificationCompatUtil.Channel(
        channelId = "wk_new_msg_notification_v2_sound_only",
        channelName = WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        importance = NotificationManager.IMPORTANCE_DEFAULT,
        soundUri = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg"),
    )
    /**
     * Chosen when only vibration is wanted, with the same 0, 200 pattern as MESSAGE.
     */
    private val MESSAGE_MUTE_VIBRATE = NotificationCompatUtil.Channel(
        "wk_new_msg_notification_v2_mute_vibrate",
        WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        NotificationManager.IMPORTANCE_DEFAULT,
        null,
        0,
        longArrayOf(0, 200),
        null,
        false,
    )
    /**
     * Uses the same channelId as MESSAGE and NOTICE, so the three point at one system channel
     * despite their different importance values.
     */
    private val MENTION = NotificationCompatUtil.Channel(
        channelId = "wk_new_msg_notification_v2",
        channelName = WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        importance = NotificationManager.IMPORTANCE_HIGH,
        lightColor = 1,
        vibrationPattern = longArrayOf(0, 250),
        soundUri = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg"),
    )
    private val NOTICE = NotificationCompatUtil.Channel(
        channelId = "wk_new_msg_notification_v2",
        channelName = WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
        importance = NotificationManager.IMPORTANCE_LOW,
    )
    /**
     * The vibration pattern starts at once, vibrates 4 s, pauses 2 s and vibrates 4 s; the sound
     * URI names the raw resource by its numeric id after the package, a form android.resource URIs
     * accept.
     */
    private val CALL = NotificationCompatUtil.Channel(
        channelId = "wk_new_rtc_notification_v3",
        channelName = WKBaseApplication.getInstance().context.getString(R.string.new_rtc_notification),
        importance = NotificationManager.IMPORTANCE_HIGH,
        lightColor = 1,
        vibrationPattern = longArrayOf(0, 4000, 2000, 4000),
        soundUri = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/" + R.raw.newrtc),
    )

    @JvmStatic
    fun cancelCall(context: Context, roomName: String?) {
        // Room names that fail validation are ignored, so nothing is cancelled; otherwise the tag
        // and id are derived exactly as notifyCall and notifyGroupVoiceCall derive them.
        if (!CallNotificationIdentity.isValidRoomName(roomName)) {
            return
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(CallNotificationIdentity.tag(roomName), CallNotificationIdentity.id(roomName))
    }

    /**
     * 显示普通消息通知
     *
     * @param context Context
     * @param id      通知ID
     * @param title   通知标题
     * @param text    通知内容
     */
    fun notifyMessage(
        context: Context, id: Int, title: String?, text: String?,
        playSound: Boolean = true,
        isVibrate: Boolean = true
    ) {
        val intent = Intent(context, TabActivity::class.java)
        // The two flags pick one of four channels; for example, playSound = false and isVibrate =
        // true gives MESSAGE_MUTE_VIBRATE, and both false gives MESSAGE_MUTE.
        val channel = when {
            playSound && isVibrate -> MESSAGE
            playSound -> MESSAGE_SOUND_ONLY
            isVibrate -> MESSAGE_MUTE_VIBRATE
            else -> MESSAGE_MUTE
        }
        val builder: NotificationCompat.Builder =
            NotificationCompatUtil.createNotificationBuilder(
                context,
                channel,
                title,
                text,
                intent
            )
        // Category msg and the unread-count number are what updateMessageBadge matches and
        // rewrites, but it only finds notifications posted with id 1; auto-cancel off keeps the
        // notification after a tap.
        builder
            .setOnlyAlertOnce(false)
            .setAutoCancel(false)
            .setNumber(WKUIKitApplication.getInstance().unreadCount)
            .setCategory("msg")
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    @JvmStatic
    fun updateMessageBadge(context: Context, unreadCount: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Looks only for an active notification with id 1 and category msg; if none is showing,
        // the method does nothing.
        val summary = manager.activeNotifications.firstOrNull {
            it.id == 1 && it.notification.category == "msg"
        } ?: return
        // A count of zero or less removes the notification instead of updating it.
        if (unreadCount <= 0) {
            manager.cancel(summary.tag, summary.id)
            return
        }
        if (summary.notification.number == unreadCount) {
            return
        }
        // recoverBuilder rebuilds a builder from the posted notification, so its content and
        // channel carry over; setOnlyAlertOnce keeps the repost under the same tag and id from
        // sounding or vibrating again.
        val notification = Notification.Builder.recoverBuilder(context, summary.notification)
            .setNumber(unreadCount)
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(summary.tag, summary.id, notification)
    }

    /**
     * 显示提及通知
     *
     * @param context Context
     * @param id      通知ID
     * @param title   通知标题
     * @param text    通知内容
     */
    fun notifyMention(context: Context, id: Int, title: String?, text: String?) {
        val intent = Intent(context, TabActivity::class.java)
        val builder: NotificationCompat.Builder =
            NotificationCompatUtil.createNotificationBuilder(context, MENTION, title, text, intent)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    /**
     * 显示通知
     *
     * @param context Context
     * @param id      通知ID
     * @param title   通知标题
     * @param text    通知内容
     */
    fun notifyNotice(context: Context, id: Int, title: String?, text: String?) {
        val intent = Intent(context, TabActivity::class.java)
        val builder: NotificationCompat.Builder =
            NotificationCompatUtil.createNotificationBuilder(context, NOTICE, title, text, intent)
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    fun notifyCall(context: Context, id: Int, title: String?, text: String?, intent: Intent) {
        // The room name in the intent extras determines both the tag and the notification id, so
        // each room has at most one call notification, and an invalid name posts nothing.
        val roomName = intent.getStringExtra("roomName")
        if (!CallNotificationIdentity.isValidRoomName(roomName)) {
            return
        }
        val tag = CallNotificationIdentity.tag(roomName)
        // A per-room data URI makes intents for different rooms unequal under Intent.filterEquals,
        // so their PendingIntents are not merged.
        intent.data = Uri.Builder()
            .scheme("rongyan-call")
            .authority("room")
            .appendPath(tag)
            .build()
        val notificationId = CallNotificationIdentity.id(roomName)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(tag, notificationId)
        val builder: NotificationCompat.Builder =
            NotificationCompatUtil.createNotificationBuilder(context, CALL, title, text, intent)
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent; Android
        // 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The notification is ongoing and public and is removed by the system after 60,000 ms;
        // tapping it, the full-screen intent and the action button all fire the same
        // PendingIntent.
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(60_000)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .addAction(0, "打开通话", pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(tag, notificationId, buildDefaultConfig(builder))
    }

    fun notifyGroupVoiceCall(
        context: Context,
        id: Int,
        title: String?,
        text: String?,
        channelId: String,
        channelType: Byte,
        roomName: String,
        endTime: Long
    ) {
        // Tag and id follow the same room-name rules as notifyCall, so for one room the two
        // methods replace each other's notification and cancelCall removes either one.
        if (!CallNotificationIdentity.isValidRoomName(roomName)) {
            return
        }
        val tag = CallNotificationIdentity.tag(roomName)
        val notificationId = CallNotificationIdentity.id(roomName)
        val intent = Intent(context, TabActivity::class.java).apply {
            putExtra("groupVoiceChannelId", channelId)
            putExtra("groupVoiceChannelType", channelType)
            // A null title falls back to a fixed default label for this extra.
            putExtra("groupVoiceChannelName", title ?: "群语音")
            putExtra("groupVoiceRoomName", roomName)
            putExtra("groupVoiceEndTime", endTime)
            data = Uri.Builder()
                .scheme("rongyan-call")
                .authority("room")
                .appendPath(tag)
                .build()
            // CLEAR_TOP with SINGLE_TOP clears activities above an existing TabActivity and
            // delivers the intent to it through onNewIntent instead of starting a new instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // This method sets no PendingIntent, call category or timeout itself; it relies on what
        // createNotificationBuilder makes from this intent.
        val builder: NotificationCompat.Builder =
            NotificationCompatUtil.createNotificationBuilder(context, CALL, title, text, intent)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(tag, notificationId, buildDefaultConfig(builder))
    }

    private fun buildDefaultConfig(builder: NotificationCompat.Builder): Notification {
        // The small icon comes from the get_logo_resource_int endpoint, and the cast throws if
        // that call does not return an Int.
        val icon = EndpointManager.getInstance().invoke("get_logo_resource_int", null) as Int
        builder.setSmallIcon(icon)
        return builder.build()
    }
}
