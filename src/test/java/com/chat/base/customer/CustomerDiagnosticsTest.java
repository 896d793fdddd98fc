package com.chat.base.customer;

import static org.junit.Assert.*;
import static com.chat.base.net.HttpLayerTest.await;
import static com.chat.base.net.HttpLayerTest.queued;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.HttpLayerTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.HttpRoutes;
import stubs.server.StandIns;
import stubs.server.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class CustomerDiagnosticsTest {
    /**
     * Gives the direct delivery test its own queue directory, removed after the test, instead of
     * the app's files folder used by the other tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A device starts each run in a new process; this sandbox keeps the class's statics (the
     * queue in an earlier test's files folder), while the main looper drops a flush still
     * pending from an earlier test.
     */
    @Before
    public void newProcess() {
        // Clearing these statics mirrors a new process: no flush counted as scheduled, and no
        // queue or delivery object kept from an earlier test.
        ReflectionHelpers.setStaticField(CustomerDiagnostics.class, "flushScheduled", false);
        ReflectionHelpers.setStaticField(CustomerDiagnostics.class, "queue", null);
        ReflectionHelpers.setStaticField(CustomerDiagnostics.class, "delivery", null);
    }

    @Test
    public void eventsQueuedByAnEarlierRunAreUploadedAfterTheStart() throws Exception {
        // A queue entry written straight to disk before any session exists stands for events left
        // over from an earlier run.
        UserInfoEntity carol = HttpLayerTest.signIn("diag-carol");
        // The test expects CustomerDiagnostics to keep its queue in this folder under the app's
        // files directory; the integration test below uses the same path.
        File queue = new File(WKBaseApplication.getInstance().getContext().getFilesDir(), "customer-diagnostics");
        // A separate CustomerLogQueue instance writes the raw JSON event under the signed-in
        // user's uid, as an earlier process would have.
        new CustomerLogQueue(queue).add(carol.uid, "{\"name\":\"dream_earlier\"}");
        // Advancing the main looper 1.5 s runs the delayed flush that the start schedules.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The upload counts as done only when the server holds a log for that uid and the queue
        // folder is empty, so the uploaded entry was removed.
        await(() -> HttpRoutes.LOGS.get(carol.uid) != null && queued(queue) == 0);
    }

    @Test
    public void eventsAreQueuedOnDiskAndUploadedForTheSignedInUserWithBackoff() throws Exception {
        // Each Session is created right after its sign-in, and each user's event is later expected
        // to stay queued under that user.
        UserInfoEntity bob = HttpLayerTest.signIn("diag-bob");
        CustomerDiagnostics.Session bobs = new CustomerDiagnostics.Session();
        UserInfoEntity alice = HttpLayerTest.signIn("diag-alice");
        CustomerDiagnostics.Session alices = new CustomerDiagnostics.Session();
        // Only the second user's token is signed out, and that user is the most recent sign-in, so
        // the first flush is sent with a refused token.
        StandIns.api().accounts.signOut(alice.token); // the server refuses the first upload
        bobs.dream("dream_manifest", "node.example", Map.of("reason", "received"));
        alices.dream("dream_selection", "node.example", Map.of("reason", "stable_fastest", "node_id", 7L));
        File queue = new File(WKBaseApplication.getInstance().getContext().getFilesDir(), "customer-diagnostics");
        // Both events reach the disk before any flush runs.
        await(() -> queued(queue) == 2);

        // The first 1.5 s runs the flush for the current user, which the server refuses.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis() >= 30_000); // refused: retried in 30 s
        // A refused batch stays in the queue; nothing is dropped on failure.
        assertEquals(2, queued(queue));
        // A new sign-in for the same account gives a fresh token; saving it as the current user
        // lets the delayed retry succeed.
        WKConfig.getInstance().saveUserInfo(HttpLayerTest.signIn("diag-alice"));
        // Advancing 29 s of looper time plus a short real-time pause stays under the 30 s backoff,
        // so no log for this user may have arrived yet.
        ShadowLooper.idleMainLooper(29_000, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        assertNull(HttpRoutes.LOGS.get(alice.uid));
        // One more second crosses the 30 s mark and fires the retry.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The queue drops from 2 to 1: the uploaded event is removed, while the other user's event
        // remains.
        await(() -> HttpRoutes.LOGS.get(alice.uid) != null && queued(queue) == 1);
        // The upload body wraps the queued events in an "events" array, as the direct delivery
        // test below also shows.
        JSONArray events = JSON.parseObject(HttpRoutes.LOGS.get(alice.uid).get(0)).getJSONArray("events");
        assertEquals(1, events.size());
        assertEquals("dream_selection", events.getJSONObject(0).getString("name"));
        // The long node_id passed in the event's map comes through the queue and upload as a
        // number.
        assertEquals(7L, events.getJSONObject(0).getLongValue("node_id"));
        assertNull(HttpRoutes.LOGS.get(bob.uid)); // bob's event stays queued under bob
    }

    @Test
    public void deliverySendsOneOwnersBatchAtATimeAndReportsNothingWhenEmpty() throws Exception {
        // A queue built on a temporary folder, with no CustomerDiagnostics around it, isolates the
        // queue and delivery rules.
        CustomerLogQueue queue = new CustomerLogQueue(folder.newFolder("queue"));
        // add returns null for an owner id containing a space and, on the next line, for a body
        // that is not JSON.
        assertNull(queue.add("a b", "{}"));
        assertNull(queue.add("alice", "not json"));
        // Interleaving another owner's event shows that a batch picks only one owner's entries, in
        // insertion order (n 1 then n 3).
        queue.add("alice", "{\"n\":1}");
        queue.add("bob", "{\"n\":2}");
        queue.add("alice", "{\"n\":3}");
        CustomerLogDelivery delivery = new CustomerLogDelivery(queue);
        List<String> bodies = new ArrayList<>();
        List<Boolean> outcomes = new ArrayList<>();
        AtomicReference<CustomerLogDelivery.Completion> upload = new AtomicReference<>();
        // The uploader records uid, bearer and body, and keeps the completion so the test decides
        // when and how each upload ends.
        CustomerLogDelivery.Uploader uploader = (uid, bearer, body, completion) -> {
            bodies.add(uid + " " + bearer + " " + body);
            upload.set(completion);
        };
        delivery.flush("alice", "t", uploader, outcomes::add);
        // The second flush, while the first completion is still unresolved, does not call the
        // uploader, so bodies keeps one entry.
        delivery.flush("alice", "t", uploader, outcomes::add); // one batch in flight
        assertEquals(List.of("alice t {\"events\":[{\"n\":1},{\"n\":3}]}"), bodies);
        // A failed completion leaves both events queued and reports false to the outcome callback.
        upload.get().complete(false);
        assertEquals(2, queue.pending("alice").size());
        delivery.flush("alice", "t", uploader, outcomes::add);
        // A successful completion removes exactly the sent events; the other owner's event
        // remains.
        upload.get().complete(true);
        assertEquals(List.of(false, true), outcomes);
        assertTrue(queue.pending("alice").isEmpty());
        assertEquals(1, queue.pending("bob").size());
        // With nothing queued for this owner, flush calls neither the uploader nor the outcome
        // callback, so both counts stay at 2.
        delivery.flush("alice", "t", uploader, outcomes::add);
        assertEquals(2, bodies.size());
        assertEquals(2, outcomes.size());
    }
}
