/*
 * Drives TabActivity under Robolectric with StandInTestRunner. It checks the five-tab bottom bar
 * and its unread badge, the short-drama tab and the WebView inside it, the notification reminder
 * banner, the My tab, shared short-drama links and group-voice launch extras. Each test launches
 * screens through launch, which records every controller in screens so reset can tear them down.
 * reset also restores the static switches the tests change: ShortDramaRoutes, the notification
 * setting and the unread count. waitFor pumps the main looper until a condition holds, because
 * visibility answers, IM messages and page replies arrive asynchronously.
 */
package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebMessageCompat;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.webview.RongYanShortDramaLinks;
import com.chat.uikit.databinding.FragMyLayoutBinding;
import com.chat.uikit.fragment.ShortDramaTrust;
import com.chat.uikit.fragment.ShortDramaVisibility;
import com.chat.uikit.utils.NotificationReminderBanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.telrenix.im.crystalgift.view.BrickAccountActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.ShortDramaRoutes;
import stubs.server.StandInTestRunner;
import stubs.server.StandIns;
import stubs.webview.ShadowWebViewProxy;

@RunWith(StandInTestRunner.class)
public class TabActivityTest {
    /**
     * A player route for drama 12, episode 3 under the entry; sharedLinkOpensThatEpisode expects
     * these two ids to reach the page as dramaId "12" and episodeId "3".
     */
    private static final String LINK = ShortDramaTrust.ENTRY + "#/pages/player/index?id=12&episode_id=3";
    /**
     * JUnit builds a new instance for each test, so this list holds only the controllers the
     * current test launched.
     */
    private final List<ActivityController<TabActivity>> screens = new ArrayList<>();

    /**
     * Runs before every test and saves a signed-in user; the My tab test reads the name and uid
     * back from this user.
     */
    @Before
    public void signIn() {
        UserInfoEntity user = new UserInfoEntity();
        user.uid = "u1";
        user.token = "token-1";
        user.name = "Alice";
        WKConfig.getInstance().saveUserInfo(user);
        // The app config leaves the feature to the service's manifest.
        WKConfig.getInstance().setAppConfig(new WKAPPConfig());
        // Starts each test with the short-drama switch on; a test that turns it off counts on
        // reset to turn it back on.
        ShortDramaRoutes.enabled = true;
    }

    @After
    public void reset() {
        // A screen left shown would rebuild its short-drama container when the next test signs in.
        for (ActivityController<TabActivity> screen : screens) screen.pause().stop().destroy();
        // Only the stopSent test adds a media origin, and clearing it keeps other tests from
        // allowing that origin.
        ShortDramaRoutes.enabled = true;
        ShortDramaRoutes.mediaOrigins.clear();
        // Undoes the banner test, which turns notifications off at the system level.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        // Undoes the launcher test, which sets the unread count to 120 before launching.
        WKUIKitApplication.getInstance().setUnreadCount(0);
    }

    @Test
    public void launcherOpensWithTheBarAndFiveTabs() {
        // Resolves the package's launcher entry and checks that it names TabActivity rather than
        // some other screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.chat.app");
        assertEquals(TabActivity.class.getName(), launch.getComponent().getClassName());
        // Set before the screen exists, so the badge must pick up the count when the screen is
        // created, not only from later changes.
        WKUIKitApplication.getInstance().setUnreadCount(120);
        TabActivity activity = launch(launch).get();
        ReferenceNavigationView bar = activity.findViewById(R.id.bottomNavigation);
        Menu menu = bar.getMenu();
        int[] ids = {R.id.i_chat, R.id.i_contacts, R.id.i_connect, R.id.i_find, R.id.i_my};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());
        // Slot 2 is i_connect, the short-drama entry, and it must carry that title.
        assertEquals("短剧", menu.getItem(2).getTitle().toString());
        assertEquals(R.id.i_chat, bar.getSelectedItemId());
        assertTrue(bar.getBadge(R.id.i_chat).isVisible());
        assertEquals(120, bar.getBadge(R.id.i_chat).getNumber());
        // The tab container holds no child views right after launch.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.tabContainer)).getChildCount());
    }

    @Test
    public void shortDramaEntryShowsOnlyWhileAllowedAndBuildsItsContainer() {
        TabActivity activity = launch(null).get();
        MenuItem entry = activity.<ReferenceNavigationView>findViewById(R.id.bottomNavigation).getMenu().findItem(R.id.i_connect);
        // ShortDramaVisibility decides asynchronously, so the test polls until the decision allows
        // the entry and the menu item is visible.
        waitFor(() -> ShortDramaVisibility.allowed() && entry.isVisible());
        // With all five items visible, slot 2 is the short-drama entry.
        tap(activity, 2);
        WebView web = web(activity);
        // The first load must be exactly ShortDramaTrust.ENTRY, with no route or query added.
        assertEquals(ShortDramaTrust.ENTRY, shadowOf(web).getLastLoadedUrl());
        // While its tab is shown, the short-drama fragment is RESUMED.
        assertEquals(Lifecycle.State.RESUMED, shortDrama(activity).getLifecycle().getCurrentState());
        // Another tab hides the short-drama tab and holds it below RESUMED.
        tap(activity, 0);
        assertTrue(shortDrama(activity).isHidden());
        assertEquals(Lifecycle.State.STARTED, shortDrama(activity).getLifecycle().getCurrentState());

        // Switched off: the answer hides the entry, and the 短剧 that the link selected at create
        // gives way to 消息.
        ShortDramaRoutes.enabled = false;
        // A second screen, opened with OPEN_SHORT_DRAMA, while the short-drama switch is off; the
        // first screen stays in screens until reset.
        TabActivity off = launch(
                new Intent().putExtra(TabActivity.OPEN_SHORT_DRAMA, true)).get();
        ReferenceNavigationView bar = off.findViewById(R.id.bottomNavigation);
        // The entry starts out selected from the extra and is hidden only once the off answer
        // arrives, so the test waits for that.
        waitFor(() -> !bar.getMenu().findItem(R.id.i_connect).isVisible());
        assertFalse(ShortDramaVisibility.allowed());
        assertEquals(R.id.i_chat, bar.getSelectedItemId());
        assertTrue(shortDrama(off).isHidden());
        // When the feature is off, the fragment's root shows this notice as its first child; web()
        // instead expects a WebView as the second child.
        assertEquals("短剧暂未开放", ((TextView) ((ViewGroup) shortDrama(off).getView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void messagesFromAnotherUserRaiseTheBadgeWhileTheLauncherIsShown() {
        // The System.nanoTime suffix gives this run a sign-in name no earlier run has used; index
        // 0 is the uid and index 1 the token.
        String[] me = StandIns.im().signIn("tab-me" + System.nanoTime());
        UserInfoEntity user = new UserInfoEntity();
        user.uid = me[0];
        user.token = me[1];
        // Replaces the user saved in signIn, so the app connects to IM as this new account.
        WKConfig.getInstance().saveUserInfo(user);
        String bob = StandIns.im().signIn("tab-bob" + System.nanoTime())[0];
        // Waits for the connection before launching and delivering, so both messages arrive while
        // the screen is shown.
        waitFor(() -> StandIns.im().isOnline(me[0]));
        ReferenceNavigationView bar = launch(null).get().findViewById(R.id.bottomNavigation);
        // With no unread messages at launch, the badge is hidden.
        assertFalse(bar.getBadge(R.id.i_chat).isVisible());
        // Two type-1 messages from the other account; the badge must count both and reach 2.
        StandIns.im().deliver(bob, me[0], "{\"type\":1,\"content\":\"你好\"}");
        StandIns.im().deliver(bob, me[0], "{\"type\":1,\"content\":\"在吗\"}");
        waitFor(() -> bar.getBadge(R.id.i_chat).getNumber() == 2);
        assertTrue(bar.getBadge(R.id.i_chat).isVisible());
    }

    @Test
    public void reminderBannerShowsWhileNotificationsAreOff() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Turned off before launch, so the banner has to show from creation onward.
        shadowOf(manager).setNotificationsEnabled(false);
        ActivityController<TabActivity> controller = launch(null);
        NotificationReminderBanner banner = controller.get().findViewById(R.id.notificationReminder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("通知已关闭，将收不到新消息提醒", banner.<TextView>findViewById(R.id.notificationReminderText).getText().toString());
        // The settings button must start the system screen for this app's notification settings.
        banner.findViewById(R.id.notificationReminderSettings).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(manager).setNotificationsEnabled(true);
        // A pause and resume make the screen check the setting again: the banner hides once
        // notifications are on and shows again once they are off.
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(manager).setNotificationsEnabled(false);
        controller.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Dismiss hides the banner even though notifications are still off.
        banner.findViewById(R.id.notificationReminderDismiss).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void stopSentWhileTheDramaTabIsHiddenKeepsPlaybackStopped() throws Exception {
        // Allows the API origin that serves the demo video, so setIntent is allowed to play it.
        ShortDramaRoutes.mediaOrigins.add("https://api.service.example");
        // Opened straight on the short-drama tab through the extra.
        TabActivity activity = launch(
                new Intent().putExtra(TabActivity.OPEN_SHORT_DRAMA, true)).get();
        WebView web = web(activity);
        // Calls the WebViewClient's page start and finish by hand, as a real load would, before
        // any bridge message is sent.
        shadowOf(web).getWebViewClient().onPageStarted(web, ShortDramaTrust.ENTRY, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, ShortDramaTrust.ENTRY);
        // Media payload with the source policy and the URL of a video on the allowed origin.
        JSONObject media = new JSONObject().put("sourcePolicy", "rongyan-published")
                .put("source", new JSONObject().put("url", "https://api.service.example/v1/file/preview/video/demo.mp4"));
        post(web, new JSONObject().put("requestId", "play").put("command", "setIntent").put("payload",
                new JSONObject().put("media", media).put("intent", new JSONObject().put("play", true))));
        // The player state reaches the page through evaluated JavaScript, so the test waits until
        // that script reports playing.
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("\"state\":\"playing\""));
        // Switches to the chat tab, which hides the short-drama tab while it plays.
        tap(activity, 0);
        post(web, new JSONObject().put("requestId", "stop").put("command", "stopAudio"));
        // The reply is JSON carried inside a JavaScript string, so its quotes appear escaped as
        // backslash-quote.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"accepted\\\":true"));
        tap(activity, 2);
        // Shown again, the page gets its session and no player event: nothing plays.
        String last = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(last, last.contains("rongyan-session-ready"));
    }

    @Test
    public void myTabShowsTheUserAndOpensThePersonalCentreMenus() {
        TabActivity activity = launch(null).get();
        // Selects the My tab in code instead of tapping, then idles the looper so the fragment
        // transaction runs.
        activity.<ReferenceNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.i_my);
        ShadowLooper.idleMainLooper();
        // Binds the layout of the fragment tagged "my" to reach its views.
        FragMyLayoutBinding my = FragMyLayoutBinding.bind(activity.getSupportFragmentManager().findFragmentByTag("my").getView());
        // Shows the name and uid that signIn saved.
        assertEquals("Alice", my.nameTv.getText().toString());
        assertEquals("u1", my.accountTv.getText().toString());
        ArrayList<View> rows = new ArrayList<>();
        // Exactly one row must carry the 金豆 text.
        my.recyclerView.findViewsWithText(rows, "金豆", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());
        ((View) rows.get(0).getParent()).performClick();
        assertEquals(BrickAccountActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedLinkOpensThatEpisode() throws Exception {
        // The open endpoint accepts a link on the trusted entry with true, stores it under
        // PENDING_KEY and starts a screen.
        Object opened = EndpointManager.getInstance().invoke(RongYanShortDramaLinks.OPEN_ENDPOINT, LINK);
        assertEquals(true, opened);
        assertEquals(LINK, WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY));
        // The screen the endpoint started is launched here from its own intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TabActivity activity = launch(started).get();
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, ShortDramaTrust.ENTRY, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, ShortDramaTrust.ENTRY);
        // After the page finishes loading, the script run last must carry the drama and episode
        // ids parsed from LINK.
        String injected = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(injected, injected.contains("\"dramaId\":\"12\"") && injected.contains("\"episodeId\":\"3\""));
        // Pulls the routeId value out of the injected script; (?s) lets . match across newlines,
        // and if nothing matches replaceAll returns the whole string unchanged.
        String routeId = injected.replaceAll("(?s).*\"routeId\":\"([^\"]+)\".*", "$1");
        // The page confirms the episode; the stored link is then consumed.
        JSONObject consumed = new JSONObject().put("requestId", "r1").put("command", "openEpisodeConsumed")
                .put("payload", new JSONObject().put("routeId", routeId).put("dramaId", "12").put("episodeId", "3"));
        // The page confirms the episode with the routeId it received.
        post(web, consumed);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"accepted\\\":true"));
        // Once the episode is accepted, the stored link is cleared to the empty string.
        assertEquals("", WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY));
        // The same route on another host is refused with false.
        assertEquals(false, EndpointManager.getInstance().invoke(RongYanShortDramaLinks.OPEN_ENDPOINT,
                "https://other.example/shortdrama/#/pages/player/index?id=12&episode_id=3"));
    }

    @Test
    public void groupVoiceNotificationExtrasJoinTheRoom() {
        List<JSONObject> joined = new ArrayList<>();
        // Records every JSON payload sent to join_group_voice; the finally block removes the
        // handler so later tests don't see it.
        EndpointManager.getInstance().setMethod("join_group_voice", o -> joined.add((JSONObject) o));
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)
                    .putExtra("groupVoiceChannelId", "g1").putExtra("groupVoiceChannelType", (byte) 2)
                    .putExtra("groupVoiceChannelName", "家人群").putExtra("groupVoiceRoomName", "room-1")
                    .putExtra("groupVoiceEndTime", 1700000000L);
            // Launches with room-1 and then delivers a new intent with room-2; both must lead to a
            // join, so creation and onNewIntent each read the extras.
            ActivityController<TabActivity> controller = launch(intent);
            controller.newIntent(new Intent(intent).putExtra("groupVoiceRoomName", "room-2"));
            assertEquals(2, joined.size());
            JSONObject first = joined.get(0);
            assertEquals("room-1", first.optString("roomName"));
            assertEquals("g1", first.optString("channelId"));
            assertEquals("家人群", first.optString("channelName"));
            // The channel type extra is put as a byte (2) and must come out as the int 2.
            assertEquals(2, first.optInt("channelType"));
            assertEquals(1700000000L, first.optLong("endTime"));
            assertEquals("room-2", joined.get(1).optString("roomName"));
        } finally {
            EndpointManager.getInstance().remove("join_group_voice");
        }
    }

    /**
     * setup() takes the screen to the resumed, visible state; a null intent is allowed. Each
     * screen is recorded so reset destroys it.
     */
    private ActivityController<TabActivity> launch(Intent intent) {
        ActivityController<TabActivity> screen = Robolectric.buildActivity(TabActivity.class, intent).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Delivers a message as the page would: to the listener ShadowWebViewProxy keeps for this
     * WebView, from ShortDramaTrust.ORIGIN, as the main frame, with no reply proxy.
     */
    private static void post(WebView web, JSONObject message) {
        ShadowWebViewProxy.LISTENERS.get(web).onPostMessage(web, new WebMessageCompat(message.toString()),
                Uri.parse(ShortDramaTrust.ORIGIN), true, null);
    }

    /**
     * Fails the test if no fragment is tagged "short_drama".
     */
    private static Fragment shortDrama(TabActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("short_drama");
        assertNotNull(fragment);
        return fragment;
    }

    /**
     * Waits until the short-drama fragment's root view holds a WebView as its second child, then
     * returns it.
     */
    private static WebView web(TabActivity activity) {
        waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("short_drama");
            return fragment != null && fragment.getView() instanceof ViewGroup
                    && ((ViewGroup) fragment.getView()).getChildAt(1) instanceof WebView;
        });
        return (WebView) ((ViewGroup) shortDrama(activity).getView()).getChildAt(1);
    }

    /** Taps the bar in the slot of the visible tab with that index. */
    private static void tap(TabActivity activity, int slot) {
        ReferenceNavigationView bar = activity.findViewById(R.id.bottomNavigation);
        // Aims at the middle of the slot. For example, slot 2 on a 1000-pixel bar with 5 items
        // gives (2 + 0.5) * 1000 / 5 = 500. The divisor is the menu's item count, hidden items
        // included.
        float x = (slot + .5f) * bar.getWidth() / bar.getMenu().size();
        long now = SystemClock.uptimeMillis();
        // Sends a single ACTION_UP at that x and y 20.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 20, 0));
        // Runs the selection change and its fragment work before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 10 seconds, then asserts once more so a condition that never held fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10_000);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Between checks it idles the main looper and sleeps 20 ms. An interrupt restores the thread's
     * flag, so later sleeps return at once and the loop keeps polling until the deadline.
     */
    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
