/*
 * Drives DreamH5NodeSelector against routes configured through DreamRoutes static fields. It
 * covers priority mode, fastest mode with two probes per node, exclusion of a failed origin, the
 * candidate-pool mode that installs a WebView proxy, and fallback when no node works. Each test
 * sets those fields, starts a round through the select helper, and checks the single callback
 * answer: a URL and whether it was validated. Routes are reset before each test. State in
 * CFCandidatePool and ShadowWebViewProxy carries from one round to the next within a test.
 */
package com.chat.base.common;

import static org.junit.Assert.*;

import com.chat.base.net.CFCandidatePool;

import androidx.webkit.ProxyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import stubs.server.DreamRoutes;
import stubs.server.StandInTestRunner;
import stubs.webview.ShadowWebViewProxy;

/** The Dream H5 entry as the (missing) H5 screen asks for it: DreamH5NodeSelector.select. */
@RunWith(StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DreamH5NodeSelectorTest {
    /**
     * Returned as an unvalidated answer when fastest mode finds no usable node.
     */
    private static final String FALLBACK = "https://fallback.example";

    @Before
    public void reset() {
        // Clears the nodes, mode and flags the previous test left in the static route
        // configuration.
        DreamRoutes.reset();
    }

    @Test
    public void priorityModeTakesThePrimaryWithoutProbing() throws Exception {
        DreamRoutes.Node primary = DreamRoutes.node(7, 1, 0), backup = DreamRoutes.node(3, 0, 0);
        DreamRoutes.primaryNodeId = 7;
        DreamRoutes.BACKUP_NODE_IDS.add(3L);
        // In priority mode the configured primary comes back validated, and neither node receives
        // a single probe.
        assertSelected(primary.url, true, select(callback -> DreamH5NodeSelector.select(FALLBACK, callback)));
        assertEquals(0, primary.probes.get() + backup.probes.get());
    }

    @Test
    public void fastestModeProbesEachNodeTwiceAndTakesTheFastest() throws Exception {
        DreamRoutes.entryMode = "fastest";
        DreamRoutes.Node slow = DreamRoutes.node(1, 0, 400), fast = DreamRoutes.node(2, 1, 0);
        assertSelected(fast.url, true, select(callback -> DreamH5NodeSelector.select(FALLBACK, callback)));
        // Both nodes receive exactly two probes, including the one that loses.
        assertEquals(2, slow.probes.get());
        assertEquals(2, fast.probes.get());
    }

    @Test
    public void failedOriginIsExcludedFromTheNextRound() throws Exception {
        DreamRoutes.entryMode = "fastest";
        DreamRoutes.Node first = DreamRoutes.node(1, 0, 0), second = DreamRoutes.node(2, 1, 300);
        assertSelected(first.url, true, select(callback -> DreamH5NodeSelector.select(FALLBACK, callback)));
        // This URL differs from the node URL in scheme case and adds a path and fragment. origin
        // must reduce it to the same origin for the exclusion to hit the first node.
        String failedPage = first.url.replace("https", "HTTPS") + "/index.html#/home";
        // With the faster first node excluded, the slower second one is chosen.
        assertSelected(second.url, true, select(callback -> DreamH5NodeSelector.selectExcluding(
                Collections.singleton(DreamH5FailoverState.origin(failedPage)), callback)));
    }

    @Test
    public void cfModeTakesASignedCandidateAndProxiesItsHost() throws Exception {
        // With the pool enabled, the selector probes pool candidates instead of the listed node.
        DreamRoutes.cfCandidatePoolEnabled = true;
        DreamRoutes.entryMode = "fastest";
        DreamRoutes.Node node = DreamRoutes.node(1, 0, 0);
        int probes = DreamRoutes.CANDIDATE_PROBES.get();
        Object[] selected = select(callback -> DreamH5NodeSelector.select(FALLBACK, callback));
        // The chosen URL's host must be one of the pool's Dream hosts.
        String host = URI.create((String) selected[0]).getHost();
        assertTrue(host, CFCandidatePool.DREAM_HOSTS.contains(host));
        assertSelected("https://" + host, true, selected);
        assertTrue(DreamRoutes.CANDIDATE_PROBES.get() >= probes + 2); // the winner answered twice
        // The listed node is never probed in this mode.
        assertEquals(0, node.probes.get());
        // With reverse bypass enabled, the bypass rules list the hosts that do go through the
        // proxy, so the chosen host must appear there.
        ProxyConfig proxy = ShadowWebViewProxy.config;
        assertTrue(proxy.isReverseBypassEnabled() && proxy.getBypassRules().contains(host));
        // The first proxy rule points at a local tunnel on 127.0.0.1.
        URI tunnel = URI.create(proxy.getProxyRules().get(0).getUrl());
        assertEquals("127.0.0.1", tunnel.getHost());
        // The pool records the chosen candidate under the "dream" key.
        assertEquals(host, CFCandidatePool.get("dream").selected().host);
        // The page loads as the WebView loads it: through the tunnel, its TLS naming the host.
        URLConnection page = new URL(selected[0] + "/node-probe.json")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tunnel.getHost(), tunnel.getPort())));
        // The body must name the dream-h5 app, which shows the tunnel reached the right server for
        // that host.
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"app\":\"dream-h5\""));

        DreamRoutes.cfCandidatePoolEnabled = false; // a direct round clears the override
        // A direct round returns the listed node and clears both the proxy config and the pool's
        // selection.
        assertSelected(node.url, true, select(callback -> DreamH5NodeSelector.select(FALLBACK, callback)));
        assertNull(ShadowWebViewProxy.config);
        assertNull(CFCandidatePool.get("dream").selected());
    }

    @Test
    public void noUsableNodeFallsBackOnlyOutsidePriorityMode() throws Exception {
        DreamRoutes.entryMode = "fastest";
        // The only node is down, so fastest mode answers with FALLBACK, unvalidated.
        DreamRoutes.node(1, 0, 0).up = false;
        assertSelected(FALLBACK, false, select(callback -> DreamH5NodeSelector.select(FALLBACK, callback)));
        DreamRoutes.reset();
        DreamRoutes.node(1, 0, 0);
        DreamRoutes.primaryNodeId = 1;
        DreamRoutes.BACKUP_NODE_IDS.add(9L); // unknown id: the whole manifest is refused
        // In priority mode a refused manifest yields a null URL rather than the fallback.
        assertSelected(null, false, select(callback -> DreamH5NodeSelector.select(FALLBACK, callback)));
    }

    private static void assertSelected(String url, boolean validated, Object[] selected) {
        assertEquals(url, selected[0]);
        assertEquals(validated, selected[1]);
    }

    /** Runs one round and returns its only answer {url, validated}. */
    private static Object[] select(Consumer<DreamH5NodeSelector.Callback> start) throws InterruptedException {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        // Answers go into a list rather than a single slot, so the final size check can catch a
        // second answer.
        start.accept((url, validated) -> calls.add(new Object[]{url, validated}));
        // Pumps the main looper every 10 ms for up to 1500 turns, about 15 s, because the answer
        // may be delivered on the main looper after background probing.
        for (int i = 0; i < 1500 && calls.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle after the first answer runs anything still queued, so a duplicate callback
        // would fail the size check.
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.size());
        return calls.get(0);
    }
}
