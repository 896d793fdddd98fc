/*
 * Shows a banner for one notification-settings issue, hidden until refresh receives a non-null
 * issue. Dismissing hides it and remembers the issue's key, so later refreshes with the same key
 * stay hidden; a different key or null forgets that dismissal. The settings button opens the
 * intent built for whichever issue was last passed to refresh.
 */
package com.chat.uikit.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.utils.MessageNotificationSettings;
import com.chat.uikit.R;

public final class NotificationReminderBanner extends LinearLayout {

    private MessageNotificationSettings.Issue issue;
    /**
     * Key of the issue the user dismissed, or null when nothing is dismissed.
     */
    private String dismissedKey;

    public NotificationReminderBanner(Context context) {
        this(context, null);
    }

    public NotificationReminderBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_notification_reminder, this, true);
        setVisibility(GONE);
        findViewById(R.id.notificationReminderDismiss).setOnClickListener(v -> {
            if (issue != null) dismissedKey = issue.key();
            setVisibility(GONE);
        });
        findViewById(R.id.notificationReminderSettings).setOnClickListener(v -> {
            if (issue != null) {
                MessageNotificationSettings.open(
                        getContext(),
                        MessageNotificationSettings.settingsIntent(getContext(), issue));
            }
        });
    }

    public void refresh(MessageNotificationSettings.Issue issue) {
        this.issue = issue;
        if (issue == null) {
            // Clearing here means the same issue shows again if it reappears after being resolved.
            dismissedKey = null;
            setVisibility(GONE);
            return;
        }
        // For example, after dismissing key A, refreshing with B clears the dismissal and shows B;
        // a later refresh with A then shows A again.
        if (!issue.key().equals(dismissedKey)) {
            dismissedKey = null;
        }
        if (issue.key().equals(dismissedKey)) {
            setVisibility(GONE);
            return;
        }
        int message;
        switch (issue.reason) {
            case APP_DISABLED:
                message = R.string.notification_reminder_app;
                break;
            case CHANNEL_DISABLED:
                message = R.string.notification_reminder_channel;
                break;
            case CHANNEL_QUIET:
                message = R.string.notification_reminder_quiet;
                break;
            case SOUND_DISABLED:
                message = R.string.notification_reminder_sound;
                break;
            case FULL_SCREEN_DISABLED:
                message = R.string.notification_reminder_full_screen;
                break;
            // Any reason not matched above falls back to the badges text.
            default:
                message = R.string.notification_reminder_badges;
                break;
        }
        ((TextView) findViewById(R.id.notificationReminderText)).setText(message);
        setVisibility(VISIBLE);
    }
}
