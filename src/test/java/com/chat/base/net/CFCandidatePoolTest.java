/*
 * Checks three parts of the dream candidate pool: the local tunnel that the WebView proxies
 * through, the signed candidate list that discovery accepts, and the race that picks a probe
 * result. The tunnel test takes the fastest candidate after a refresh and prepares the tunnel for
 * it. It then opens raw sockets to the proxy port read from the WebView proxy rules and sends
 * CONNECT requests by hand through connect(). The discovery test builds signed lists with the
 * DreamRoutes helpers and varies one field at a time.
 */
package com.chat.base.net;

import static org.junit.Assert.*;
import static stubs.server.DreamRoutes.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.StandInTestRunner;
import stubs.webview.ShadowWebViewProxy;

@RunWith(StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CFCandidatePoolTest {

    @Test
    public void tunnelRefusesOtherHostsPortsAndOutsiders() throws Exception {
        CFCandidatePool pool = CFCandidatePool.get("dream");
        pool.initialize(RuntimeEnvironment.getApplication());
        pool.refreshAfterFailureAsync();
        CFCandidatePool.Candidate candidate = pool.fastest();
        assertNotNull(candidate);
        CountDownLatch ready = new CountDownLatch(1);
        CFWebViewTunnel.prepare(candidate, ready::countDown);
        // prepare must have called its callback before returning, since the latch is read without
        // waiting.
        assertEquals(0, ready.getCount());
        assertSame(candidate, CFWebViewTunnel.active());
        // The port comes from the first proxy rule the tunnel installed in the WebView proxy
        // config.
        int port = URI.create(ShadowWebViewProxy.config.getProxyRules().get(0).getUrl()).getPort();
        List<String> others = new ArrayList<>(CFCandidatePool.DREAM_HOSTS);
        others.remove(candidate.host);
        // Another pool host, the candidate's own host on a different port, and a host outside the
        // pool must each see the connection closed without any reply.
        for (String target : new String[]{others.get(0) + ":443", candidate.host + ":8443", "outside.example:443"}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                assertNull(target, connect(socket, target)); // closed without a reply
            }
        }
    }

    @Test
    public void discoveryTrustsOnlyVerifiedSignersAndCdnAddresses() throws Exception {
        long now = System.currentTimeMillis();
        List<String[]> good = CANDIDATES.get("dream");
        String accepted = pool(KEY, KEY_ID, SOURCE, payload("dream", SOURCE, good));
        // A list signed with KEY under KEY_ID from SOURCE for dream yields three candidates.
        assertEquals(3, CFCandidatePool.validate(accepted, "dream", now).size());
        byte[] stranger = new byte[32];
        new SecureRandom().nextBytes(stranger);
        List<String[]> loopback = new ArrayList<>(good);
        loopback.set(0, new String[]{good.get(0)[0], "127.0.0.1"});
        List<String[]> foreignHost = new ArrayList<>(good);
        foreignHost.set(0, new String[]{"cover-route.example", good.get(0)[1]});
        // Each entry changes one thing: a random 32-byte signing key, an unknown signer with
        // another source, an unknown key id, a different source, another pool name, a loopback
        // address, a host outside the pool, or only two candidates; validate must throw for all of
        // them.
        String[] refused = {
                pool(stranger, KEY_ID, SOURCE, payload("dream", SOURCE, good)),
                pool(stranger, "business-cf-staging-1", "hk-builder", payload("dream", "hk-builder", good)),
                pool(KEY, "unknown-key", SOURCE, payload("dream", SOURCE, good)),
                pool(KEY, KEY_ID, "hk-builder", payload("dream", "hk-builder", good)),
                pool(KEY, KEY_ID, SOURCE, payload("zhonghe", SOURCE, good)),
                pool(KEY, KEY_ID, SOURCE, payload("dream", SOURCE, loopback)),
                pool(KEY, KEY_ID, SOURCE, payload("dream", SOURCE, foreignHost)),
                pool(KEY, KEY_ID, SOURCE, payload("dream", SOURCE, good.subList(0, 2)))};
        for (String source : refused) {
            assertThrows(Exception.class, () -> CFCandidatePool.validate(source, "dream", now));
        }
        // The accepted list must be rejected when checked seven hours later.
        assertThrows(Exception.class, () -> CFCandidatePool.validate(accepted, "dream", now + 7 * 3_600_000L));
    }

    @Test
    public void raceStartsInTurnAndTakesTheFirstSuccess() {
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        long begin = System.nanoTime();
        // Probes start in list order; broken throws and slow sleeps 3 s, yet fast must be chosen
        // in under 2 s.
        assertEquals("fast", CFProbeRace.select(List.of("broken", "slow", "fast"), item -> {
            started.add(item);
            if (item.equals("broken")) throw new IllegalStateException();
            if (item.equals("slow")) Thread.sleep(3000);
            return item;
        }, 5000, 200));
        assertTrue((System.nanoTime() - begin) / 1_000_000 < 2000);
        assertEquals(List.of("broken", "slow", "fast"), started);
        // When every probe returns null, the result is null.
        assertNull(CFProbeRace.select(List.of("a", "b"), item -> null, 5000, 10));
        begin = System.nanoTime();
        // With the third argument at 300, the 3 s probe is abandoned and null returns well before
        // it finishes.
        assertNull(CFProbeRace.select(List.of("late"), item -> {
            Thread.sleep(3000);
            return item;
        }, 300, 50));
        assertTrue((System.nanoTime() - begin) / 1_000_000 < 2000);
    }

    /** Sends a CONNECT and returns the reply's status line, or null when the tunnel closes. */
    private static String connect(Socket socket, String target) throws Exception {
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time until the blank line ending the head, or the end of the stream.
        // A tunnel that closes without writing leaves head empty, which returns null.
        for (int next; !head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n") && (next = in.read()) != -1; ) {
            head.write(next);
        }
        return head.size() == 0 ? null : head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }
}
