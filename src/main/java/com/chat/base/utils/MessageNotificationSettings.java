/*
 * Works out why new-message notifications might not alert the user and builds the intent for the
 * system settings screen that fixes it. inspect takes the channel id from the sound and vibrate
 * preferences via selectedChannelId, then checks in order the app-level switch, the channel's
 * importance, whether its group is blocked, its sound and its badge flag, and returns the first
 * problem or null. inspectCall separately reports a missing full-screen-intent permission.
 * settingsIntent turns an Issue into the matching settings intent, and open starts it, falling
 * back to the app details page when no activity handles it.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * 消息通知设置诊断与跳转工具。
 */
public final class MessageNotificationSettings {

    public enum Reason {
        APP_DISABLED,
        CHANNEL_DISABLED,
        CHANNEL_QUIET,
        SOUND_DISABLED,
        BADGES_DISABLED,
        FULL_SCREEN_DISABLED
    }

    /**
     * One detected problem. channelId stays null for app-wide and group-wide problems, so key()
     * then gives for example "APP_DISABLED:null".
     */
    public static final class Issue {
        public final Reason reason;
        public final String channelId;

        private Issue(Reason reason, String channelId) {
            this.reason = reason;
            this.channelId = channelId;
        }

        public String key() {
            return reason.name() + ":" + channelId;
        }
    }

    private MessageNotificationSettings() {
    }

    /**
     * Maps the two preferences to a base channel id. For example, playSound=false and vibrate=true
     * gives "wk_new_msg_notification_v2_mute_vibrate", and both true keeps the base id. The result
     * is whatever NotificationCompatUtil.getChannelSettingsId maps that id to.
     */
    public static String selectedChannelId(Context context, boolean playSound, boolean vibrate) {
        String channelId = "wk_new_msg_notification_v2";
        if (!playSound) {
            channelId = "wk_new_msg_notification_v2" + (vibrate ? "_mute_vibrate" : "_mute");
        } else if (!vibrate) {
            channelId = "wk_new_msg_notification_v2_sound_only";
        }
        return NotificationCompatUtil.getChannelSettingsId(context, channelId);
    }

    public static Issue inspect(Context context, boolean playSound, boolean vibrate) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return new Issue(Reason.APP_DISABLED, null);
        }
        // Below API 26 there are no channels, so only the app-level switch can be checked.
        if (Build.VERSION.SDK_INT < 26) return null;

        String channelId = selectedChannelId(context, playSound, vibrate);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel that has not been created yet is not reported as a problem.
        if (channel == null) return null;
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return new Issue(Reason.CHANNEL_DISABLED, channelId);
        }
        // The issue carries no channel id here, so channelSettingsIntent opens the app-level page
        // instead of a channel inside the blocked group.
        if (isGroupBlocked(manager, channel)) {
            return new Issue(Reason.CHANNEL_DISABLED, null);
        }
        // This is reached only when importance is above NONE. LOW and MIN land here as "quiet",
        // because NONE was already reported as disabled.
        if (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
            return new Issue(Reason.CHANNEL_QUIET, channelId);
        }
        // A missing sound counts only when the user asked for sound. The muted channel ids are
        // therefore never flagged for it.
        if (playSound && channel.getSound() == null) {
            return new Issue(Reason.SOUND_DISABLED, channelId);
        }
        if (!channel.canShowBadge()) {
            return new Issue(Reason.BADGES_DISABLED, channelId);
        }
        return null;
    }

    public static Intent settingsIntent(Context context, Issue issue) {
        if (issue != null && issue.reason == Reason.FULL_SCREEN_DISABLED) {
            return fullScreenSettingsIntent(context);
        }
        return channelSettingsIntent(context, issue == null ? null : issue.channelId);
    }

    /**
     * Kept apart from inspect because it concerns call alerts and only exists from API 34. Earlier
     * versions always get null.
     */
    public static Issue inspectCall(Context context) {
        if (Build.VERSION.SDK_INT < 34) return null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && !manager.canUseFullScreenIntent()
                ? new Issue(Reason.FULL_SCREEN_DISABLED, null) : null;
    }

    public static Intent fullScreenSettingsIntent(Context context) {
        // Before API 34 the full-screen settings screen does not exist, so this falls back to the
        // app's notification settings.
        if (Build.VERSION.SDK_INT < 34) return channelSettingsIntent(context, null);
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent channelSettingsIntent(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = channelId == null ? null : manager.getNotificationChannel(channelId);
            // The intent switches to the single-channel page only if the channel exists, its group
            // is not blocked and app notifications are on. Otherwise it stays on the app
            // notification settings action with only the package extra.
            if (channel != null && !isGroupBlocked(manager, channel)
                    && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
        } else {
            // Before API 26 the package and uid are passed under these literal extra keys instead
            // of EXTRA_APP_PACKAGE.
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so each
        // intent built here adds it in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static boolean isGroupBlocked(NotificationManager manager, NotificationChannel channel) {
        // Channel groups can be blocked only from API 28. A channel with no group is never treated
        // as blocked.
        if (Build.VERSION.SDK_INT < 28 || channel.getGroup() == null) return false;
        NotificationChannelGroup group =
                manager.getNotificationChannelGroup(channel.getGroup());
        return group != null && group.isBlocked();
    }

    public static void open(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            if (!(context instanceof Activity)) {
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(fallback);
        }
    }
}
