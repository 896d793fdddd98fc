/*
 * Checks under Robolectric that the base layer starts with the app, that the activity tracker
 * follows set-up, finishing and destruction, that EndpointManager dispatches by name and by
 * category, and that WKConfig notifies session listeners and bumps a generation counter on sign-in
 * and sign-out. These are shared singletons. The endpoint tests therefore use their own names, and
 * the session test clears state first.
 */
package com.chat.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.chat.app.WKApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.utils.ActManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {

    @Test
    public void startInitialisesBaseLayerAndTracksActivities() {
        // Robolectric builds the app from the manifest, so it must be a WKApplication, and the
        // base layer's singleton must hold that same instance as its context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WKApplication);
        assertSame(RuntimeEnvironment.getApplication(), WKBaseApplication.getInstance().getContext());
        assertEquals("1.0.0", WKBaseApplication.getInstance().versionName);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The tracker reports the most recently set-up activity as current.
        assertSame(second.get(), ActManagerUtils.getInstance().getCurrentActivity());
        // Every tracked activity of the class is finished here, both of them. Finishing does not
        // untrack them, since first is still known after second is destroyed.
        ActManagerUtils.getInstance().finishActivities(Activity.class);
        assertTrue(first.get().isFinishing() && second.get().isFinishing());
        // Destroying the top activity drops it from the tracker, so the earlier one becomes
        // current again.
        second.destroy();
        assertSame(first.get(), ActManagerUtils.getInstance().getCurrentActivity());
    }

    @Test
    public void endpointRegistrationInvokeAndRemove() {
        EndpointManager manager = EndpointManager.getInstance();
        // An unknown name gives null rather than an exception.
        assertNull(manager.invoke("nothing_registered", "x"));
        manager.setMethod("echo", o -> "first " + o);
        // Registering the same name again replaces the earlier handler, so "echo" answers with the
        // second.
        manager.setMethod("echo", o -> "second " + o);
        assertEquals("second a", manager.invoke("echo", "a"));
        // After remove, the name behaves as if it were never registered.
        manager.remove("echo");
        assertNull(manager.invoke("echo", "a"));
    }

    @Test
    public void categoryDeliversToEveryHandlerAndCollectsInSortOrder() {
        EndpointManager manager = EndpointManager.getInstance();
        List<Object> delivered = new ArrayList<>();
        manager.setMethod("changed_a", "test_changed", o -> { delivered.add("a:" + o); return null; });
        manager.setMethod("changed_b", "test_changed", o -> { delivered.add("b:" + o); return null; });
        manager.setMethod("elsewhere", "other", o -> { delivered.add("other"); return null; });
        // invokes calls every handler in the category and keeps only non-null results. Both
        // handlers return null, so the list is empty, yet both saw "gift-1" and the "other"
        // category was not called.
        assertTrue(manager.invokes("test_changed", "gift-1").isEmpty());
        assertEquals(Arrays.asList("a:gift-1", "b:gift-1"), delivered);

        // The third argument is a sort value, and results come back highest first (995 before 1).
        // The null from "none" is dropped even though its 500 sits between them.
        manager.setMethod("low", "test_menu", 1, o -> "low");
        manager.setMethod("high", "test_menu", 995, o -> "high");
        manager.setMethod("none", "test_menu", 500, o -> null);
        assertEquals(Arrays.asList("high", "low"), manager.invokes("test_menu", null));
        // Removing by name also takes the handler out of its category.
        manager.remove("high");
        assertEquals(Arrays.asList("low"), manager.invokes("test_menu", null));
    }

    @Test
    public void sessionStateAndListeners() {
        WKConfig config = WKConfig.getInstance();
        // After clearing, the token is the empty string, not null.
        config.clearInfo();
        assertEquals("", config.getToken());
        AtomicInteger calls = new AtomicInteger();
        Runnable listener = calls::incrementAndGet;
        config.addBusinessSessionListener(listener);
        long before = config.getSessionGeneration();
        // The flag is set first so the test can see saveUserInfo clear it.
        config.setLoggingOut(true);
        UserInfoEntity user = new UserInfoEntity();
        user.uid = "u1";
        user.token = "t1";
        config.saveUserInfo(user);
        assertFalse(config.isLoggingOut());
        assertEquals("u1", config.getUid());
        assertEquals("t1", config.getToken());
        assertTrue(config.getSessionGeneration() > before);
        // The listener fired twice across setLoggingOut and saveUserInfo. The test fixes that
        // count, not which call produced each.
        assertEquals(2, calls.get());
        // Once removed, the listener sees nothing more, so clearInfo leaves the count at 2.
        config.removeBusinessSessionListener(listener);
        long signedIn = config.getSessionGeneration();
        config.clearInfo();
        assertEquals("", config.getUid());
        assertEquals("", config.getToken());
        // Clearing drops the whole user object, not just its fields.
        assertNull(config.getUserInfo());
        assertTrue(config.getSessionGeneration() > signedIn);
        assertEquals(2, calls.get());
    }
}
