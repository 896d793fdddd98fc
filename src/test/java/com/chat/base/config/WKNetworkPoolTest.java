/*
 * Runs WKNetworkPool, the route pool for API and IM connections, against servers configured
 * through PoolRoutes and StandIns. Before and after each test the routes are reset, the first API
 * client is created so the pool starts, and the private networkChanged method is called by
 * reflection. Tests send real requests through the OkHttp client and cut addresses to force route
 * switches. They also advance the Robolectric clock past cooldowns, sign in to IM to see which
 * endpoint authenticates, load the directory into freshly built pools, and check signed IP
 * recovery.
 */
package com.chat.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.OkHttpUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.message.WKConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.Request;
import okhttp3.Response;
import stubs.server.PoolRoutes;
import stubs.server.StandInTestRunner;
import stubs.server.StandIns;

/** The route pool's jobs from the app's start, against the stand-ins and their network. */
@RunWith(StandInTestRunner.class)
public class WKNetworkPoolTest {
    /**
     * Empty exclusion set passed to select.
     */
    private static final Set<String> NONE = Collections.emptySet();
    private final WKNetworkPool pool = WKNetworkPool.get();

    @Before
    @After
    public void reset() throws Exception {
        PoolRoutes.reset();
        OkHttpUtils.getInstance(); // the app's first API client starts the pool
        // networkChanged is private, so reflection calls it to reset the pool as a network change
        // would, so one test's routes do not carry into the next.
        Method changed = WKNetworkPool.class.getDeclaredMethod("networkChanged");
        changed.setAccessible(true);
        changed.invoke(pool);
    }

    @Test
    public void appRequestsGoOutOnTheSelectedRoute() throws Exception {
        try (Response response = get("n1")) {
            // The request used the primary API host, and the echoed nonce ties this response to
            // this request.
            assertEquals("api.service.example", response.request().url().host());
            assertTrue(response.body().string().contains("\"nonce\":\"n1\""));
        }
        assertEquals("rongyan-primary", pool.current().id);
    }

    @Test
    public void failingRouteIsCooledDownAndAnotherTaken() throws Exception {
        get("n1").close();
        // Cutting the API host and the pinned IP blocks both the primary and the direct route, so
        // the pool must move to the edge host.
        PoolRoutes.cut("api.service.example:443", "203.0.113.10:443");
        try (Response response = get("n2")) {
            assertEquals(200, response.code());
            assertEquals("api-edge.service.example", response.request().url().host());
        }
        assertEquals("rongyan-edge", pool.current().id);
        PoolRoutes.CUT.clear();
        // With the cuts lifted, the failed primary is still avoided during its cooldown.
        assertNotEquals("rongyan-primary", pool.select(true, NONE).id);
        // 301 s on the Robolectric clock is enough for the primary to be chosen again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        assertEquals("rongyan-primary", pool.select(true, NONE).id);
    }

    @Test
    public void directoryRefreshesFromTheServerAndSurvivesARestart() throws Exception {
        // The server now lists the primary and edge API nodes and only the edge IM node.
        PoolRoutes.directory(PoolRoutes.API_PRIMARY + "," + PoolRoutes.API_EDGE, PoolRoutes.IM_EDGE);
        WKNetworkPool running = process();
        // Selecting makes the running pool fetch the new directory.
        running.select(true, NONE);
        assertEquals(PoolRoutes.version(), running.directory().version);
        // The built-in pages node is appended to the fetched API list, and its IM counterpart to
        // the IM list.
        assertEquals("rongyan-primary,rongyan-edge,rongyan-pages", ids(running.directory().api));
        assertEquals("rongyan-edge-im,rongyan-pages-im", ids(running.directory().im));
        // A second fresh pool reports the new version right after initialize, with no select, so
        // the directory was stored.
        assertEquals(PoolRoutes.version(), process().directory().version);
    }

    @Test
    public void imConnectsThroughTheSelectedRouteOverTcpAndWss() throws Exception {
        // signIn returns the uid and token.
        String[] session = StandIns.im().signIn("pool-im");
        UserInfoEntity user = new UserInfoEntity();
        user.uid = session[0];
        user.token = session[1];
        // Saving the user starts the IM login, which must authenticate on the TCP host.
        WKConfig.getInstance().saveUserInfo(user);
        await(() -> "im.service.example".equals(WKConnection.getInstance().getAuthenticatedEndpoint()));
        assertTrue(StandIns.im().isOnline(user.uid));
        // After switching the directory to the edge IM node, reselecting and reconnecting move the
        // login to the wss endpoint.
        PoolRoutes.directory(PoolRoutes.API_PRIMARY, PoolRoutes.IM_EDGE);
        pool.select(true, NONE);
        WKConnection.getInstance().reconnect();
        await(() -> "wss://im-ws.service.example/".equals(WKConnection.getInstance().getAuthenticatedEndpoint()));
        // Signs out so this IM session does not carry into other tests.
        WKConfig.getInstance().clearInfo();
    }

    @Test
    public void aLoginRefusedForItsTokenLeavesTheRouteToTheNextLogin() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // Records every status so the wait below can spot FAIL.
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test", (status, reason) -> statuses.add(status));
        UserInfoEntity user = new UserInfoEntity();
        String[] session = StandIns.im().signIn("pool-refused");
        user.uid = session[0];
        // A wrong token makes the server refuse the login.
        user.token = "wrong";
        WKConfig.getInstance().saveUserInfo(user);
        await(() -> statuses.contains(ConnectionManager.FAIL));
        // The right token must then authenticate on the same primary IM host, so a token refusal
        // was not held against the route.
        user.token = session[1];
        WKConfig.getInstance().saveUserInfo(user);
        await(() -> "im.service.example".equals(WKConnection.getInstance().getAuthenticatedEndpoint()));
        WKConfig.getInstance().clearInfo();
    }

    @Test
    public void signedRecoveryYieldsRoutesWhenTheOthersFailAndRejectsBadLists() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // past any earlier discovery's 30 s throttle
        // Cutting the API host, the pinned IP, the edge host and the pages host leaves only routes
        // found by signed recovery.
        PoolRoutes.cut("api.service.example:443", "203.0.113.10:443", "api-edge.service.example:443",
                "edge-pages.service.example:443");
        // The recovered route's id is built from the signed IP.
        assertEquals("cf-api-" + PoolRoutes.SIGNED_IP, pool.select(true, NONE).id);
        try (Response response = get("n3")) {
            assertEquals(200, response.code());
            // The request URL keeps the pages host name while the route came from recovery.
            assertEquals("edge-pages.service.example", response.request().url().host());
        }

        // The recovery key is read as Base64 from configuration and decoded to raw bytes.
        byte[] key = Base64.decode(WKApiConfig.standIn("recovery_key", ""), Base64.NO_WRAP);
        Context context = RuntimeEnvironment.getApplication();
        // Each mode gets its own preferences file so cached results do not carry over. Only SIGNED
        // may yield nodes, exactly 2, and every other mode must yield none.
        for (PoolRoutes.Recovery mode : PoolRoutes.Recovery.values()) {
            PoolRoutes.recovery = mode;
            List<NetworkDirectory.Node> nodes = new RongYanIpRecovery(
                    context.getSharedPreferences("recovery-" + mode, Context.MODE_PRIVATE), key).discover();
            assertEquals(mode.toString(), mode == PoolRoutes.Recovery.SIGNED ? 2 : 0, nodes.size());
        }
    }

    @Test
    public void reprobingAReachableImRouteKeepsIt() throws Exception {
        NetworkDirectory.Node im = pool.directory().im.get(0);
        // The first IM node is reachable. The 300 ms pause gives this health check time to finish
        // before selectIM runs.
        pool.failedIfUnhealthy(im);
        Thread.sleep(300);
        AtomicReference<NetworkDirectory.Node> selected = new AtomicReference<>();
        // The chosen node arrives through the callback, so it is awaited.
        pool.selectIM("m5", "127.0.0.1", 1, selected::set);
        await(() -> selected.get() != null);
        // The reprobed reachable node is kept rather than replaced.
        assertEquals(im.id, selected.get().id);
    }

    private static Response get(String nonce) throws Exception {
        // The URL is built from the current base URL, so requests follow the pool's selection.
        return OkHttpUtils.getInstance().getOkHttpClient().newCall(new Request.Builder()
                .url(WKApiConfig.baseUrl + "common/network-probe?nonce=" + nonce).build()).execute();
    }

    /** A pool as a new process of the app starts it. */
    private static WKNetworkPool process() throws Exception {
        // The no-arg constructor is private, so reflection builds a second, independent pool.
        Constructor<WKNetworkPool> constructor = WKNetworkPool.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        WKNetworkPool fresh = constructor.newInstance();
        fresh.initialize(RuntimeEnvironment.getApplication(), true);
        return fresh;
    }

    private static String ids(List<NetworkDirectory.Node> nodes) {
        return nodes.stream().map(node -> node.id).collect(Collectors.joining(","));
    }

    /**
     * Polls every 20 ms for up to 10 s of wall time, not the Robolectric clock the tests advance.
     * It idles the main looper each turn so callbacks posted there run.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }
}
