/*
 * Two Robolectric checks. The first inflates several view bindings with the app theme and reads
 * one view from each. The second drives NotificationReminderBanner through each problem
 * MessageNotificationSettings reports, checking the banner's text and the settings page its button
 * opens. Robolectric's shadow NotificationManager lets the test switch app notifications off and
 * on and create the channels that are inspected.
 */
package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chat.base.utils.MessageNotificationSettings;
import com.chat.login.databinding.ActCodeLoginLayoutBinding;
import com.chat.login.databinding.ActLoginLayoutBinding;
import com.chat.uikit.databinding.ActMsgNoticesSetLayoutBinding;
import com.chat.uikit.databinding.ActPayPwdManagerLayoutBinding;
import com.chat.uikit.databinding.ActSettingLayoutBinding;
import com.chat.uikit.databinding.FragMyLayoutBinding;
import com.chat.uikit.databinding.ItemGroupMemberLayoutBinding;
import com.chat.uikit.utils.NotificationReminderBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsAndReminderTest {

    @Test
    public void eachBindingInflatesAndBindsItsLayout() {
        // Inflating against AppTheme lets theme attribute references in the layouts resolve.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // A non-null view shows both that the layout inflated and that this id was bound.
        assertNotNull(ActMsgNoticesSetLayoutBinding.inflate(inflater).fullScreenCallStatus);
        assertNotNull(ActPayPwdManagerLayoutBinding.inflate(inflater).sureBtn);
        assertNotNull(ActSettingLayoutBinding.inflate(inflater).teenModeSwitch);
        assertNotNull(FragMyLayoutBinding.inflate(inflater).recyclerView);
        assertNotNull(ItemGroupMemberLayoutBinding.inflate(inflater).handlerIv);
        assertNotNull(ActLoginLayoutBinding.inflate(inflater).ivLogo);
        assertNotNull(ActCodeLoginLayoutBinding.inflate(inflater).codeLoginBackIv);
    }

    @Test
    public void reminderShowsEachReasonAndOpensItsSettingsPage() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One banner serves every case; each refresh replaces the issue it shows.
        NotificationReminderBanner banner = new NotificationReminderBanner(app);

        // With app notifications off, the app-wide reason is shown and the button opens the app's
        // notification settings.
        shadowOf(manager).setNotificationsEnabled(false);
        check(banner, MessageNotificationSettings.inspect(app, true, true), R.string.notification_reminder_app,
                Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Switched back on, so the later cases reach the channel checks.
        shadowOf(manager).setNotificationsEnabled(true);
        // Each case uses the channel of one sound/vibration choice.
        check(banner, issue(app, false, false, NotificationManager.IMPORTANCE_NONE, true, true),
                R.string.notification_reminder_channel, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // LOW importance gives the quiet reason.
        check(banner, issue(app, false, true, NotificationManager.IMPORTANCE_LOW, true, true),
                R.string.notification_reminder_quiet, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // Default importance with the sound removed gives the sound reason.
        check(banner, issue(app, true, false, NotificationManager.IMPORTANCE_DEFAULT, false, true),
                R.string.notification_reminder_sound, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // Sound kept but badges off gives the badge reason.
        check(banner, issue(app, true, true, NotificationManager.IMPORTANCE_DEFAULT, true, false),
                R.string.notification_reminder_badges, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // inspectCall reports the full-screen intent problem, whose button opens that permission
        // page.
        check(banner, MessageNotificationSettings.inspectCall(app), R.string.notification_reminder_full_screen,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    }

    private static MessageNotificationSettings.Issue issue(Context context, boolean playSound, boolean vibrate,
                                                           int importance, boolean sound, boolean badge) {
        NotificationChannel channel = new NotificationChannel(
                MessageNotificationSettings.selectedChannelId(context, playSound, vibrate), "新消息通知", importance);
        // setSound(null, null) removes the channel's sound.
        if (!sound) channel.setSound(null, null);
        channel.setShowBadge(badge);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return MessageNotificationSettings.inspect(context, playSound, vibrate);
    }

    private static void check(NotificationReminderBanner banner, MessageNotificationSettings.Issue issue, int text, String action) {
        banner.refresh(issue);
        // refresh must make the banner visible for every issue.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(banner.getContext().getString(text),
                ((TextView) banner.findViewById(R.id.notificationReminderText)).getText().toString());
        banner.findViewById(R.id.notificationReminderSettings).performClick();
        // The settings page is started through the application context, so the shadow application
        // records it.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        if (Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS.equals(action)) {
            // Channel settings pages must carry the issue's channel id in EXTRA_CHANNEL_ID.
            assertEquals(issue.channelId, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }
}
