/*
 * Unit checks for three incoming-call helpers: IncomingCallTerminals remembers ended rooms for 120
 * s in at most 64 entries, IncomingCancelRouter chooses which clean-up actions a cancel triggers,
 * and GroupInviteDialogs keeps only the latest group invite dialog showing.
 */
package cn.telrenix.im.livekit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallRulesTest {
    @Test
    public void terminalsExpireAfter120sAndDropTimesFromTheFuture() {
        IncomingCallTerminals terminals = new IncomingCallTerminals();
        terminals.mark("a", 1_000);
        // Marked at 1000, the room is still known 119,999 ms later and forgotten at exactly
        // 120,000 ms.
        assertTrue(terminals.contains("a", 120_999));
        assertFalse(terminals.contains("a", 121_000));
        terminals.mark("b", 5_000);
        assertFalse(terminals.contains("b", 4_999));
        // A query at or before the mark time does not match.
        assertFalse(terminals.contains("b", 5_000));
        terminals.mark(" ", 0);
        terminals.mark(null, 0);
        // Blank and null room names are never stored.
        assertFalse(terminals.contains(" ", 0) || terminals.contains(null, 0));
    }

    @Test
    public void reMarkRefreshesAgeAndEvictionOrderWithin64Rooms() {
        IncomingCallTerminals terminals = new IncomingCallTerminals();
        terminals.mark("r0", 0);
        terminals.mark("old", 0);
        // r0, old and r1 to r62 fill all 64 slots, with r0 the oldest.
        for (int i = 1; i < 63; i++) terminals.mark("r" + i, 0);
        terminals.mark("r0", 100_000);
        // Re-marking r0 made it the newest, so adding new evicts old, now the oldest, instead of
        // r0.
        terminals.mark("new", 100_000);
        assertFalse(terminals.contains("old", 100_000));
        assertTrue(terminals.contains("r1", 100_000));
        assertTrue(terminals.contains("r0", 219_999));
        // At 219,999 r0 is 119,999 ms past its re-mark and kept, while r1, marked at 0, has
        // expired.
        assertFalse(terminals.contains("r1", 219_999));
    }

    @Test
    public void cancelEndsTimeoutAndCallOnlyOfThisRoom() {
        // A TreeSet sorts the log, so only which actions ran is checked, not their order.
        Set<String> log = new TreeSet<>();
        IncomingCancelRouter.Actions actions = new IncomingCancelRouter.Actions() {
            @Override public void cancelNotification(String room) { log.add("notification:" + room); }
            @Override public void cancelTimeout() { log.add("timeout"); }
            @Override public void clearPending(String room) { log.add("pending:" + room); }
            @Override public void closeActive() { log.add("active"); }
        };
        IncomingCancelRouter.apply("r1", "r2", "r3", actions);
        // When the cancelled room differs from the other two rooms, only its notification and
        // pending entry are cleared.
        assertEquals("[notification:r1, pending:r1]", log.toString());
        log.clear();
        IncomingCancelRouter.apply("r1", "r1", "r1", actions);
        // When all three rooms match, the timeout is cancelled and the active screen closed as
        // well.
        assertEquals("[active, notification:r1, pending:r1, timeout]", log.toString());
        log.clear();
        IncomingCancelRouter.apply(" ", " ", " ", actions);
        IncomingCancelRouter.apply(null, null, null, actions);
        // Blank or null rooms trigger no action.
        assertTrue(log.isEmpty());
    }

    @Test
    public void lateDismissOfAReplacedInviteKeepsTheNewerOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog first = new AlertDialog.Builder(activity).setMessage("a").create();
        AlertDialog second = new AlertDialog.Builder(activity).setMessage("b").create();
        GroupInviteDialogs dialogs = new GroupInviteDialogs();
        dialogs.show("room-a", first);
        dialogs.show("room-b", second);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the second invite dismisses the first.
        assertFalse(first.isShowing());
        dialogs.end("room-a");
        // Ending the replaced room late leaves the newer dialog showing.
        assertTrue(second.isShowing());
        dialogs.end("room-b");
        assertFalse(second.isShowing());
    }
}
