/*
 * Opens NetworkDiagnosticDialog on a bare activity and reads its report from the TextView inside
 * the dialog's ScrollView. PoolRoutes drives the routes: one API host is cut, and a latch holds
 * the first round open while a second show is attempted. Releasing the latch lets the round
 * finish; the report then gives a result for each line and the positive button is enabled again.
 * reset, both at the start and in @After, keeps the cut routes and the latch from reaching other
 * tests.
 */
package com.chat.login.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;

import stubs.server.PoolRoutes;
import stubs.server.StandInTestRunner;

/**
 * The line diagnostic as the login screens show it (they are not in the app: this opens the
 * dialog on a plain activity), against the stand-ins; one API line is cut.
 */
@RunWith(StandInTestRunner.class)
public class NetworkDiagnosticDialogTest {

    @After
    public void reset() {
        PoolRoutes.reset();
    }

    @Test
    public void listsEachApiAndImLineWithItsResultAndRefusesASecondRound() throws Exception {
        PoolRoutes.reset();
        PoolRoutes.cut("api-edge.service.example:443");
        PoolRoutes.hold = new CountDownLatch(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkDiagnosticDialog.show(activity);
        ShadowLooper.idleMainLooper();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stays disabled while a round is running.
        assertFalse(first.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        NetworkDiagnosticDialog.show(activity);
        ShadowLooper.idleMainLooper();
        // A second show during a running round gives a dialog whose report ends with the "previous
        // round still running" notice, and starts no second round.
        assertTrue(report((AlertDialog) ShadowDialog.getLatestDialog()).endsWith("上一轮检测仍在进行，请稍后重新检测。"));
        PoolRoutes.hold.countDown();
        // Polls for up to 20 seconds in 20 ms steps, idling the main looper each time so posted
        // results reach the view. The loop stops once the finished report's latency note appears,
        // and fails with the report text on timeout.
        for (long end = System.currentTimeMillis() + 20_000; !report(first).contains("延时为本次"); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail(report(first));
        }
        String text = report(first);
        // The report is split at its two section headings: the API part lies between them, and the
        // IM part follows the second.
        String api = text.substring(text.indexOf("API 线路"), text.indexOf("IM 通道"));
        String im = text.substring(text.indexOf("IM 通道"));
        // The leading newline anchors each label to the start of a row.
        for (String line : new String[]{"\n主域名：可用 · ", "\n内置 IP：可用 · ", "\n备用域名：", "\nPages 备用：可用 · "}) {
            assertTrue(text, api.contains(line));
        }
        assertFalse(text, api.contains("\n备用域名：可用"));
        // The cut affects only the API host, so all four IM rows report as available.
        for (String line : new String[]{"\n主域名：可用 · ", "\n内置 IP：可用 · ", "\n备用域名：可用 · ", "\nPages 备用：可用 · "}) {
            assertTrue(text, im.contains(line));
        }
        assertTrue(first.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    private static String report(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView()).getText().toString();
    }

    private static TextView find(View view) {
        // Depth-first search that returns the first TextView found as the first child of a
        // ScrollView, or null if there is none.
        if (view instanceof ScrollView && ((ScrollView) view).getChildAt(0) instanceof TextView) {
            return (TextView) ((ScrollView) view).getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
