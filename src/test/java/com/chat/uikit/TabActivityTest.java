package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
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
import stubs.webview.ShadowWebViewProxy;

@RunWith(StandInTestRunner.class)
public class TabActivityTest {
    private static final String LINK = ShortDramaTrust.ENTRY + "#/pages/player/index?id=12&episode_id=3";

    @Before
    public void signIn() {
        UserInfoEntity user = new UserInfoEntity();
        user.uid = "u1";
        user.token = "token-1";
        user.name = "Alice";
        WKConfig.getInstance().saveUserInfo(user);
        // The app config leaves the feature to the service's manifest.
        WKConfig.getInstance().setAppConfig(new WKAPPConfig());
        ShortDramaRoutes.enabled = true;
    }

    @After
    public void reset() {
        ShortDramaRoutes.enabled = true;
        WKUIKitApplication.getInstance().setUnreadCount(0);
    }

    @Test
    public void launcherOpensWithTheBarAndFiveTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.chat.app");
        assertEquals(TabActivity.class.getName(), launch.getComponent().getClassName());
        WKUIKitApplication.getInstance().setUnreadCount(120);
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, launch).setup().get();
        ReferenceNavigationView bar = activity.findViewById(R.id.bottomNavigation);
        Menu menu = bar.getMenu();
        int[] ids = {R.id.i_chat, R.id.i_contacts, R.id.i_connect, R.id.i_find, R.id.i_my};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());
        assertEquals("短剧", menu.getItem(2).getTitle().toString());
        assertEquals(R.id.i_chat, bar.getSelectedItemId());
        assertTrue(bar.getBadge(R.id.i_chat).isVisible());
        assertEquals(120, bar.getBadge(R.id.i_chat).getNumber());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.tabContainer)).getChildCount());
    }

    @Test
    public void shortDramaEntryShowsOnlyWhileAllowedAndBuildsItsContainer() {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        MenuItem entry = activity.<ReferenceNavigationView>findViewById(R.id.bottomNavigation).getMenu().findItem(R.id.i_connect);
        waitFor(() -> ShortDramaVisibility.allowed() && entry.isVisible());
        tap(activity, 2);
        WebView web = web(activity);
        assertEquals(ShortDramaTrust.ENTRY, shadowOf(web).getLastLoadedUrl());
        assertEquals(Lifecycle.State.RESUMED, shortDrama(activity).getLifecycle().getCurrentState());
        // Another tab hides the short-drama tab and holds it below RESUMED.
        tap(activity, 0);
        assertTrue(shortDrama(activity).isHidden());
        assertEquals(Lifecycle.State.STARTED, shortDrama(activity).getLifecycle().getCurrentState());

        // Switched off: the answer hides the entry, and the 短剧 that the link selected at create
        // gives way to 消息.
        ShortDramaRoutes.enabled = false;
        TabActivity off = Robolectric.buildActivity(TabActivity.class,
                new Intent().putExtra(TabActivity.OPEN_SHORT_DRAMA, true)).setup().get();
        ReferenceNavigationView bar = off.findViewById(R.id.bottomNavigation);
        waitFor(() -> !bar.getMenu().findItem(R.id.i_connect).isVisible());
        assertFalse(ShortDramaVisibility.allowed());
        assertEquals(R.id.i_chat, bar.getSelectedItemId());
        assertTrue(shortDrama(off).isHidden());
        assertEquals("短剧暂未开放", ((TextView) ((ViewGroup) shortDrama(off).getView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void myTabShowsTheUserAndOpensThePersonalCentreMenus() {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        activity.<ReferenceNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.i_my);
        ShadowLooper.idleMainLooper();
        FragMyLayoutBinding my = FragMyLayoutBinding.bind(activity.getSupportFragmentManager().findFragmentByTag("my").getView());
        assertEquals("Alice", my.nameTv.getText().toString());
        assertEquals("u1", my.accountTv.getText().toString());
        ArrayList<View> rows = new ArrayList<>();
        my.recyclerView.findViewsWithText(rows, "金豆", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());
        ((View) rows.get(0).getParent()).performClick();
        assertEquals(BrickAccountActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedLinkOpensThatEpisode() throws Exception {
        Object opened = EndpointManager.getInstance().invoke(RongYanShortDramaLinks.OPEN_ENDPOINT, LINK);
        assertEquals(true, opened);
        assertEquals(LINK, WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, started).setup().get();
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, ShortDramaTrust.ENTRY, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, ShortDramaTrust.ENTRY);
        String injected = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(injected, injected.contains("\"dramaId\":\"12\"") && injected.contains("\"episodeId\":\"3\""));
        String routeId = injected.replaceAll("(?s).*\"routeId\":\"([^\"]+)\".*", "$1");
        // The page confirms the episode; the stored link is then consumed.
        JSONObject consumed = new JSONObject().put("requestId", "r1").put("command", "openEpisodeConsumed")
                .put("payload", new JSONObject().put("routeId", routeId).put("dramaId", "12").put("episodeId", "3"));
        ShadowWebViewProxy.LISTENERS.get(web).onPostMessage(web, new WebMessageCompat(consumed.toString()),
                Uri.parse(ShortDramaTrust.ORIGIN), true, null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\\\"accepted\\\":true"));
        assertEquals("", WKSharedPreferencesUtil.getInstance().getSP(RongYanShortDramaLinks.PENDING_KEY));
        assertEquals(false, EndpointManager.getInstance().invoke(RongYanShortDramaLinks.OPEN_ENDPOINT,
                "https://other.example/shortdrama/#/pages/player/index?id=12&episode_id=3"));
    }

    @Test
    public void groupVoiceNotificationExtrasJoinTheRoom() {
        List<JSONObject> joined = new ArrayList<>();
        EndpointManager.getInstance().setMethod("join_group_voice", o -> joined.add((JSONObject) o));
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)
                    .putExtra("groupVoiceChannelId", "g1").putExtra("groupVoiceChannelType", (byte) 2)
                    .putExtra("groupVoiceChannelName", "家人群").putExtra("groupVoiceRoomName", "room-1")
                    .putExtra("groupVoiceEndTime", 1700000000L);
            ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
            controller.newIntent(new Intent(intent).putExtra("groupVoiceRoomName", "room-2"));
            assertEquals(2, joined.size());
            JSONObject first = joined.get(0);
            assertEquals("room-1", first.optString("roomName"));
            assertEquals("g1", first.optString("channelId"));
            assertEquals("家人群", first.optString("channelName"));
            assertEquals(2, first.optInt("channelType"));
            assertEquals(1700000000L, first.optLong("endTime"));
            assertEquals("room-2", joined.get(1).optString("roomName"));
        } finally {
            EndpointManager.getInstance().remove("join_group_voice");
        }
    }

    private static Fragment shortDrama(TabActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("short_drama");
        assertNotNull(fragment);
        return fragment;
    }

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
        float x = (slot + .5f) * bar.getWidth() / bar.getMenu().size();
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 20, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10_000);
        assertTrue("timed out", condition.getAsBoolean());
    }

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
