/*
 * Fragments are added lazily and reused through their tags, so a recreated activity picks up the
 * restored instances instead of stacking new ones. The short-drama entry is first shown from the
 * current value of ShortDramaVisibility.allowed(), then updated when the fetch started in onCreate
 * reports back on the main thread. Launch intents can switch tabs or join a group voice room; the
 * unread badge follows the count only while the screen is resumed.
 */
package com.chat.uikit;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.chat.base.WKBaseApplication;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.MessageNotificationSettings;
import com.chat.uikit.fragment.MyFragment;
import com.chat.uikit.fragment.ShortDramaFragment;
import com.chat.uikit.fragment.ShortDramaVisibility;
import com.chat.uikit.utils.NotificationReminderBanner;
import com.google.android.material.badge.BadgeDrawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main screen: the bottom bar with its five tabs over one container. The short-drama
 * tab shows ShortDramaFragment, and its entry only while ShortDramaVisibility allows it; a hidden
 * tab is held at STARTED, because the fragment plays only between onResume and onPause. The 我的
 * tab shows MyFragment. Above the tabs, the reminder banner tells why message notifications
 * would not alert.
 */
public class TabActivity extends AppCompatActivity {

    /** Extra that opens the short-drama tab (set when a shared short-drama link is opened). */
    public static final String OPEN_SHORT_DRAMA = "open_short_drama";
    /**
     * Tags under which the fragments are added, so the FragmentManager can hand back restored
     * instances after recreation.
     */
    private static final String SHORT_DRAMA_TAG = "short_drama";
    private static final String MY_TAG = "my";

    private ReferenceNavigationView navigation;
    private NotificationReminderBanner reminder;
    private ShortDramaFragment shortDrama;
    private MyFragment my;
    private ShortDramaVisibility.Request visibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_layout);
        navigation = findViewById(R.id.bottomNavigation);
        reminder = findViewById(R.id.notificationReminder);
        // After a configuration change the FragmentManager restores the fragments, so they are
        // looked up here instead of being created again.
        shortDrama = (ShortDramaFragment) getSupportFragmentManager().findFragmentByTag(SHORT_DRAMA_TAG);
        my = (MyFragment) getSupportFragmentManager().findFragmentByTag(MY_TAG);
        navigation.setOnNavigationItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // Setting the listener does not replay the current selection, so the selected tab is shown
        // explicitly once.
        showTab(navigation.getSelectedItemId());
        showShortDramaEntry();
        // The callback runs on the main executor, so it may touch views; the request is kept so
        // onDestroy can cancel it.
        visibility = ShortDramaVisibility.fetch(WKBaseApplication.getInstance().versionName, build(),
                ContextCompat.getMainExecutor(this), () -> {
                    showShortDramaEntry();
                    if (shortDrama != null) shortDrama.refreshConfiguration();
                });
        // Only on a fresh start, so a recreated activity does not repeat the launch intent's
        // actions, such as joining a voice room again.
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest intent, not the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUnread();
        // While the launcher is shown, each change of the count reaches its badge.
        WKUIKitApplication.getInstance().setOnUnreadChanged(() -> runOnUiThread(this::showUnread));
        reminder.refresh(MessageNotificationSettings.inspect(this, true, true));
    }

    @Override
    protected void onPause() {
        // The listener is a single slot; it is cleared before pausing so no badge updates reach a
        // screen that is not in front.
        WKUIKitApplication.getInstance().setOnUnreadChanged(null);
        super.onPause();
    }

    private void showUnread() {
        int unread = WKUIKitApplication.getInstance().getUnreadCount();
        BadgeDrawable badge = navigation.getOrCreateBadge(R.id.i_chat);
        badge.setNumber(unread);
        // The badge keeps the number but is hidden at 0, so it reappears with the right count when
        // unread mail arrives.
        badge.setVisible(unread > 0);
        navigation.invalidate();
    }

    @Override
    protected void onDestroy() {
        // Cancelled so a late result cannot touch this destroyed activity's views.
        if (visibility != null) visibility.cancel();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // Selecting the item fires the listener, which runs showTab for the short-drama tab.
        if (intent.getBooleanExtra(OPEN_SHORT_DRAMA, false)) navigation.setSelectedItemId(R.id.i_connect);
        String roomName = intent.getStringExtra("groupVoiceRoomName");
        if (TextUtils.isEmpty(roomName)) return;
        // The group-voice notification's extras, under the names join_group_voice reads.
        try {
            JSONObject params = new JSONObject();
            params.put("roomName", roomName);
            params.put("channelId", intent.getStringExtra("groupVoiceChannelId"));
            params.put("channelName", intent.getStringExtra("groupVoiceChannelName"));
            // A missing channel type defaults to 2 and a missing end time to 0.
            params.put("channelType", intent.getByteExtra("groupVoiceChannelType", (byte) 2));
            params.put("endTime", intent.getLongExtra("groupVoiceEndTime", 0L));
            EndpointManager.getInstance().invoke("join_group_voice", params);
        } catch (JSONException ignored) {
        }
    }

    /** The 短剧 entry shows exactly while allowed; hidden while selected, 消息 is selected. */
    private void showShortDramaEntry() {
        boolean allowed = ShortDramaVisibility.allowed();
        navigation.getMenu().findItem(R.id.i_connect).setVisible(allowed);
        // Changing the selection fires the listener, whose showTab hides the short-drama fragment
        // and caps it at STARTED.
        if (!allowed && navigation.getSelectedItemId() == R.id.i_connect) navigation.setSelectedItemId(R.id.i_chat);
    }

    private void showTab(int id) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (id == R.id.i_connect) {
            if (shortDrama == null) {
                shortDrama = new ShortDramaFragment();
                transaction.add(R.id.tabContainer, shortDrama, SHORT_DRAMA_TAG);
            }
            // Capping at RESUMED lets the shown fragment reach onResume; the hidden one is held at
            // STARTED so it gets onPause.
            transaction.show(shortDrama).setMaxLifecycle(shortDrama, Lifecycle.State.RESUMED);
        } else if (shortDrama != null) {
            transaction.hide(shortDrama).setMaxLifecycle(shortDrama, Lifecycle.State.STARTED);
        }
        if (id == R.id.i_my) {
            if (my == null) {
                my = new MyFragment();
                transaction.add(R.id.tabContainer, my, MY_TAG);
            }
            transaction.show(my);
        } else if (my != null) {
            transaction.hide(my);
        }
        // commitNow applies the change before returning, so a following showTab sees the fragments
        // already added and never adds one twice.
        transaction.commitNow();
    }

    private String build() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any failure, such as a missing package entry, yields "0" as the build number.
            return String.valueOf(info.getLongVersionCode());
        } catch (Exception e) {
            return "0";
        }
    }
}
