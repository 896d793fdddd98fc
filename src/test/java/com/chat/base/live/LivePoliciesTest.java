package com.chat.base.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.Test;

/** The rules the publisher and viewer rest on. */
public class LivePoliciesTest {
    @Test public void originsTakeHttpsAndLoopbackHttpOnlyInDebug() {
        // With the debug flag, loopback http is accepted and reduced to scheme, host and port,
        // without path or query.
        assertEquals("http://127.0.0.1:8080", LiveSessionPolicy.origin("http://127.0.0.1:8080/live?x=1", true));
        assertNull(LiveSessionPolicy.origin("http://127.0.0.1:8080", false));
        // Non-loopback http is refused even in debug, and user info in an https URL is refused
        // too.
        assertNull(LiveSessionPolicy.origin("http://203.0.113.5", true));
        assertNull(LiveSessionPolicy.origin("https://user@live.example/", false));
        // The host is lowercased and the default port 443 dropped, so sameOrigin matches a URL
        // against the same origin written with :443, but not against a subdomain or null.
        assertEquals("https://live.example", LiveSessionPolicy.origin("https://Live.Example:443/room", false));
        assertTrue(LiveSessionPolicy.sameOrigin("https://live.example/room", "https://live.example:443", false));
        assertFalse(LiveSessionPolicy.sameOrigin("https://live.example/room", "https://api.live.example", false));
        assertFalse(LiveSessionPolicy.sameOrigin(null, "https://live.example", false));
    }

    @Test public void grantMustNameTheSessionAndNotBeExpired() {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        // Both ids must match, the channel and user must be well formed (no space, not empty), and
        // the first number must exceed the second: 2000 over 1000 passes, 1000 against 1000 fails.
        assertTrue(LiveSessionPolicy.validGrant(id, id, "live_1", "host_1", 2_000, 1_000));
        assertFalse(LiveSessionPolicy.validGrant(id, "1f8fad5b-d9cb-469f-a165-70867728950e", "live_1", "host_1", 2_000, 1_000));
        assertFalse(LiveSessionPolicy.validGrant(id, id, "live_1", "host_1", 1_000, 1_000));
        assertFalse(LiveSessionPolicy.validGrant(id, id, "live 1", "host_1", 2_000, 1_000));
        assertFalse(LiveSessionPolicy.validGrant(id, id, "live_1", "", 2_000, 1_000));

        String watch = "https://live.example/api/sessions/" + id + "/stream.m3u8";
        // In the viewer check the order is reversed: 1000 before 2000 passes and 2000 against 2000
        // fails; the flag must be true, the ids must match, and the watch URL must be on the given
        // origin.
        assertTrue(LiveViewerPolicy.validGrant("https://live.example", id, id, watch, 1_000, 2_000, true));
        assertFalse(LiveViewerPolicy.validGrant("https://live.example", id, id, watch, 1_000, 2_000, false));
        assertFalse(LiveViewerPolicy.validGrant("https://live.example", id, "other", watch, 1_000, 2_000, true));
        assertFalse(LiveViewerPolicy.validGrant("https://live.example", id, id, watch, 2_000, 2_000, true));
        assertFalse(LiveViewerPolicy.validGrant("https://cdn.example", id, id, watch, 1_000, 2_000, true));
    }

    @Test public void captureCommandsRejectStaleGenerationsAndRecoveryExpires() {
        LiveCapturePolicy capture = new LiveCapturePolicy();
        // Commands must carry a later operation (6 over 5), the same or later second counter (1 is
        // below 2) and the same third value (8 is not 7); rejected ones leave microphone and
        // camera unchanged.
        capture.begin(true, true, 5, 2, 7);
        assertFalse(capture.command(false, false, 4, 2, 7));
        assertFalse(capture.command(false, false, 6, 1, 7));
        assertFalse(capture.command(false, false, 6, 2, 8));
        assertTrue(capture.microphone() && capture.camera());
        assertTrue(capture.command(false, true, 6, 2, 7));
        assertFalse(capture.microphone());
        // Acknowledging operation 9 with a higher second counter is accepted, and seeding 8
        // afterwards does not lower the operation.
        assertTrue(capture.acknowledge(9, 3, 7));
        assertEquals(9, capture.operation());
        capture.seedOperation(8);
        assertEquals(9, capture.operation());
        // An interruption at 1000 can be resumed at 1001, but not once RECOVERY_WINDOW_MS has
        // passed; recovered clears the interrupted flag.
        capture.interrupt(1_000);
        assertTrue(capture.interrupted() && capture.resume(1_001));
        assertFalse(capture.resume(1_000 + LiveCapturePolicy.RECOVERY_WINDOW_MS));
        capture.recovered();
        assertFalse(capture.interrupted());
    }

    @Test public void rtcTicketsWaitForSerialReleases() throws Exception {
        // A single-thread executor runs each release off the test thread; only one ticket may be
        // held, so a second acquire fails with LIVE_BUSY.
        LiveRtcLifecycle rtc = new LiveRtcLifecycle(Executors.newSingleThreadExecutor());
        LiveRtcLifecycle.Ticket ticket = rtc.acquire();
        assertEquals("LIVE_BUSY", assertThrows(IllegalStateException.class, rtc::acquire).getMessage());
        CountDownLatch started = new CountDownLatch(1);
        List<Runnable> destroyed = new ArrayList<>();
        // The destroy callback receives a completion Runnable; until it runs, acquire fails with
        // MEDIA_RELEASING, and the latch waits until the executor has actually called destroy.
        rtc.release(ticket, done -> { destroyed.add(done); started.countDown(); });
        assertEquals("MEDIA_RELEASING", assertThrows(IllegalStateException.class, rtc::acquire).getMessage());
        started.await();
        destroyed.get(0).run();
        while (!"IDLE".equals(rtc.idleState())) Thread.sleep(5);
        // A destroy that throws ends the release in a failed state, after which acquire reports
        // MEDIA_RELEASE_FAILED.
        rtc.release(rtc.acquire(), done -> { throw new IllegalStateException("engine gone"); });
        while ("RELEASING".equals(rtc.idleState())) Thread.sleep(5);
        assertEquals("MEDIA_RELEASE_FAILED", assertThrows(IllegalStateException.class, rtc::acquire).getMessage());
    }

    @Test public void revocationThatCannotUnsubscribeIsSilencedOrFailsClosed() {
        int[] silence = {0};
        List<Runnable> retries = new ArrayList<>();
        boolean[] closed = {false};
        // The adapter subscribes successfully (0) only when enabling, so a revocation cannot
        // unsubscribe and must fall back to silence, whose result the test switches between 0 and
        // -1.
        LiveRemoteSubscriptions subscriptions = new LiveRemoteSubscriptions(new LiveRemoteSubscriptions.Adapter() {
            public int subscribe(String peer, LiveRemoteSubscriptions.Track track, boolean enabled) { return enabled ? 0 : -1; }
            public int silence(String peer, LiveRemoteSubscriptions.Track track) { return silence[0]; }
            public void failedClosed() { closed[0] = true; }
        }, retries::add);
        Map<String, String> peers = new HashMap<>();
        peers.put("a", "AUDIO");
        // Generation 1 runs the full sequence: begin, joined, authorize peer a for audio, a
        // online, sync, confirm; only the audio track counts as subscribed.
        subscriptions.begin(1);
        subscriptions.joined(1);
        subscriptions.authorize(1, peers);
        subscriptions.onlineSnapshot(1, new String[]{"a"});
        subscriptions.sync(1);
        subscriptions.confirm(1, "a", LiveRemoteSubscriptions.Track.AUDIO, true, false);
        assertTrue(subscriptions.subscribed("a", LiveRemoteSubscriptions.Track.AUDIO));
        assertFalse(subscriptions.subscribed("a", LiveRemoteSubscriptions.Track.VIDEO));
        // Revoking every grant with an empty map: unsubscribe fails but silence succeeds, so the
        // track is no longer subscribed, one retry is queued and nothing fails closed.
        subscriptions.authorize(1, new HashMap<>());
        subscriptions.sync(1);
        assertFalse(subscriptions.subscribed("a", LiveRemoteSubscriptions.Track.AUDIO));
        assertEquals(1, retries.size());
        assertFalse(closed[0]);

        // With silence failing too, the sync after peer a drops from the online snapshot in
        // generation 2 calls failedClosed.
        silence[0] = -1;
        subscriptions.begin(2);
        subscriptions.joined(2);
        subscriptions.authorize(2, peers);
        subscriptions.onlineSnapshot(2, new String[]{"a"});
        subscriptions.sync(2);
        subscriptions.onlineSnapshot(2, new String[0]);
        subscriptions.sync(2);
        assertTrue(closed[0]);
    }
}
