/*
 * Runs the IM client's login, messaging, command, kick, reconnect and framing paths against the
 * ImServer from StandIns, then drives ReconnectTask, IpCountdownTask, ConnectionListener and
 * SendCompletionHandler directly to check that work bound to an old generation, timer or socket is
 * dropped. Each test records connection statuses as "status:reason" strings, such as
 * "1:ReasonNone" once logged in, and waits for them with await. The connection and manager are
 * process-wide singletons, so setUp and tearDown both disconnect them to give every test a
 * disconnected start.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.xsocket.connection.INonBlockingConnection;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.ImServer;
import stubs.server.StandInTestRunner;
import stubs.server.StandIns;
import wkim.protocol.KickMessage;
import wkim.protocol.PacketCodec;
import wkim.task.SendTask;

/** The IM jobs against the IM stand-in, signed in through the app's start, then the codec and stale-generation rules. */
@RunWith(StandInTestRunner.class)
public class WKConnectionTest {
    /**
     * Passed with port 443 by the WebSocket tests, which expect getAuthenticatedEndpoint to report
     * this string unchanged.
     */
    private static final String WSS = "wss://im-ws.service.example/";
    private final ImServer server = StandIns.im();
    /**
     * Both are shared singletons, so fields such as pingIntervalMillis set by one test stay set
     * until setUp overwrites them.
     */
    private final WKConnection connection = WKConnection.getInstance();
    private final ConnectionManager manager = WKIM.getInstance().getConnectionManager();
    /**
     * Callbacks append to these lists while await keeps reading them; copy-on-write lists let
     * reads and appends interleave without a ConcurrentModificationException.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        manager.disconnect(true);
        server.answerPings = true;
        // A long ping interval keeps ping timeouts out of tests that don't want them;
        // droppedSocketAndMissedPongsReconnect lowers it to 100.
        connection.pingIntervalMillis = 30_000;
        // A short reconnect delay lets the "6:ReasonNone" reconnect status appear well inside
        // await's limit.
        connection.reconnectDelayMillis = 100;
        // Each entry joins status and reason, giving "0:ReasonAuthFail" for a refused login,
        // "2:ReasonConnectKick" for a kick and "6:ReasonNone" for a reconnect.
        manager.addOnConnectionStatusListener("test", (status, reason) -> statuses.add(status + ":" + reason));
    }

    @After
    public void tearDown() {
        manager.disconnect(true);
    }

    @Test
    public void logsInOverTcpAndARefusedLoginStops() {
        String tcp = server.tcpAddress(); // the start's listener takes the pool's route
        manager.addOnGetIpAndPortListener(callback -> callback.onGetSocketIpAndPort("127.0.0.1", Integer.parseInt(tcp.substring(10))));
        // The token "wrong" must be refused: the test expects status 0 with ReasonAuthFail and
        // isCanConnect cleared, so no further attempt follows on its own.
        WKIM.getInstance().init(null, "u0", "wrong");
        manager.connection();
        await(() -> statuses.contains("0:ReasonAuthFail"));
        assertFalse(WKIMApplication.getInstance().isCanConnect);
        // After a valid session is saved, login is expected to succeed without another
        // connection() call.
        String uid = signIn("tcp");
        await(() -> statuses.contains("1:ReasonNone"));
        assertEquals("127.0.0.1", connection.getAuthenticatedEndpoint());
        assertTrue(server.isOnline(uid));
    }

    @Test
    public void logsInOverWss() {
        manager.addOnGetIpAndPortListener(callback -> callback.onGetSocketIpAndPort(WSS, 443));
        signIn("wss");
        await(() -> statuses.contains("1:ReasonNone"));
        assertEquals(WSS, connection.getAuthenticatedEndpoint());
    }

    @Test
    public void sentMessageIsAckedAndOneToAnUnknownUserFails() {
        signIn("sender");
        // signIn returns the uid at index 0 and the token at index 1; the peer only needs a uid
        // here and never opens a socket.
        String peer = server.signIn("peer")[0];
        await(() -> statuses.contains("1:ReasonNone"));
        List<WKMsg> refreshed = new CopyOnWriteArrayList<>();
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("test", (msg, left) -> refreshed.add(msg));
        WKMessageContent content = new WKMessageContent();
        content.type = 1;
        WKIM.getInstance().getMsgManager().sendMessage(content, new WKMsgSetting(), peer, (byte) 1);
        // The refresh listener fires once the send is settled; the first entry must be acked,
        // findable by its server messageID, and no longer in sendingMessages.
        await(() -> !refreshed.isEmpty());
        WKMsg msg = refreshed.get(0);
        assertEquals(WKMsg.STATUS_SUCCESS, msg.status);
        assertSame(msg, WKIM.getInstance().getMsgManager().getWithMessageID(msg.messageID));
        assertTrue(connection.sendingMessages.isEmpty());
        // A uid the server never issued must end as STATUS_FAIL with no messageID assigned.
        WKIM.getInstance().getMsgManager().sendMessage(content, new WKMsgSetting(), "u-never-issued", (byte) 1);
        await(() -> refreshed.size() == 2);
        assertEquals(WKMsg.STATUS_FAIL, refreshed.get(1).status);
        assertNull(refreshed.get(1).messageID);
    }

    @Test
    public void receivesAMessageFromAnotherUser() throws Exception {
        String me = signIn("receiver");
        await(() -> statuses.contains("1:ReasonNone"));
        List<WKMsg> received = new CopyOnWriteArrayList<>();
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("test", received::add);
        String[] bob = server.signIn("bob");
        String address = server.tcpAddress();
        // This raw socket plays the other user: port is read after the first ':', then a CONNECT
        // with bob's session and a SEND addressed to the receiver's uid.
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(address.substring(address.indexOf(':') + 1)))) {
            OutputStream out = socket.getOutputStream();
            out.write(PacketCodec.encode(PacketCodec.CONNECT, new JSONObject().put("uid", bob[0]).put("token", bob[1]).toString()));
            out.write(PacketCodec.encode(PacketCodec.SEND, new JSONObject().put("key", "k").put("client_msg_no", "c-bob")
                    .put("channel_id", me).put("channel_type", 1).put("payload", new JSONObject().put("type", 1)).toString()));
            await(() -> !received.isEmpty());
        }
        WKMsg msg = received.get(0);
        assertEquals(bob[0], msg.channelID);
        assertSame(msg, WKIM.getInstance().getMsgManager().getWithClientMsgNO("c-bob"));
        // The sender's channel must be resolved to the name bob signed in with.
        assertEquals("bob", WKIM.getInstance().getChannelManager().getChannel(bob[0], (byte) 1).channelName);
    }

    @Test
    public void commandsReachTheListenerOfTheirKey() {
        String uid = signIn("cmd");
        await(() -> statuses.contains("1:ReasonNone"));
        listen("crystal_gift_changed", "room.invoke.cancel");
        server.cmd(uid, "room.invoke.cancel", "{\"room_name\":\"r1\"}");
        // No listener is registered for this key, so it must be dropped rather than reach another
        // key's listener.
        server.cmd(uid, "nobody_listens", "{}");
        server.cmd(uid, "crystal_gift_changed", "{\"gift_id\":\"g1\"}");
        // Waiting for two and then comparing the whole list checks both the arrival order and that
        // the unheard command never appears.
        await(() -> commands.size() >= 2);
        assertEquals(Arrays.asList("room.invoke.cancel{\"room_name\":\"r1\"}", "crystal_gift_changed{\"gift_id\":\"g1\"}"), commands);
    }

    @Test
    public void kickDisconnectsWithStatus2() throws Exception {
        String uid = signIn("kicked");
        await(() -> statuses.contains("1:ReasonNone"));
        server.kick(uid);
        await(() -> statuses.contains("2:ReasonConnectKick"));
        // Gives the server time to notice the closed socket before isOnline is checked.
        Thread.sleep(500);
        assertFalse(server.isOnline(uid));
        assertNull(connection.getAuthenticatedEndpoint());
    }

    @Test
    public void droppedSocketAndMissedPongsReconnect() {
        // With pings every 100 ms, missed pongs are noticed quickly once answerPings is turned
        // off.
        connection.pingIntervalMillis = 100;
        String uid = signIn("dropped");
        await(() -> statuses.contains("1:ReasonNone"));
        server.drop(uid);
        await(() -> statuses.contains("6:ReasonNone"));
        // Cleared so the second await can only pass on a fresh reconnect caused by the missing
        // pongs, not by the earlier drop.
        statuses.clear();
        server.answerPings = false;
        await(() -> statuses.contains("6:ReasonNone"));
    }

    @Test
    public void packetsSplitAndJoinedAcrossFramesAndAnOverlongOneReconnects() {
        manager.addOnGetIpAndPortListener(callback -> callback.onGetSocketIpAndPort(WSS, 443));
        String uid = signIn("frames");
        await(() -> statuses.contains("1:ReasonNone"));
        listen("a", "b");
        byte[] a = PacketCodec.encode(PacketCodec.CMD, "{\"cmd\":\"a\",\"param\":{}}");
        byte[] b = PacketCodec.encode(PacketCodec.CMD, "{\"cmd\":\"b\",\"param\":{}}");
        // The second frame holds a without its first three bytes, then all of b: for a 20-byte a
        // and 18-byte b it is 17 + 18 = 35 bytes, with b copied in at offset 17.
        byte[] joined = Arrays.copyOf(Arrays.copyOfRange(a, 3, a.length), a.length - 3 + b.length);
        System.arraycopy(b, 0, joined, a.length - 3, b.length);
        // The first frame carries only three bytes of a, so the decoder must hold a partial packet
        // across frames and then split two packets out of one frame.
        server.writeRaw(uid, Arrays.copyOf(a, 3), joined);
        await(() -> commands.size() == 2);
        assertEquals(Arrays.asList("a{}", "b{}"), commands);
        // A RECV header that the test name calls overlong; the client is expected to give up the
        // link and reconnect.
        server.writeRaw(uid, new byte[]{PacketCodec.RECV, 0, 0x20, 0, 0});
        await(() -> statuses.contains("6:ReasonNone"));
    }

    @Test
    public void staleGenerationsAndReplacedSocketsAreIgnored() {
        // A listener that never answers, so any connect attempt started below stays in progress
        // and shows as connecting.
        manager.addOnGetIpAndPortListener(callback -> {
        });
        // Set so that reconnect tasks are not held back by this flag and only their generation and
        // identity decide.
        WKIMApplication.getInstance().isCanConnect = true;
        ReconnectTask stale = new ReconnectTask(connection, connection.generation - 1);
        connection.reconnectTask = stale;
        // Neither a task from an older generation nor a current one that is not the stored
        // reconnectTask may start a connect; afterwards no task is stored and nothing is
        // connecting.
        stale.run();
        new ReconnectTask(connection, connection.generation).run();
        assertNull(connection.reconnectTask);
        assertFalse(connection.connecting);
        ReconnectTask live = new ReconnectTask(connection, connection.generation);
        connection.reconnectTask = live;
        // Only the stored task of the current generation starts connecting.
        live.run();
        assertTrue(connection.connecting);

        Timer old = new Timer(true);
        // A countdown whose timer is not the connection's must cancel that timer, which is why
        // scheduling on it then throws IllegalStateException.
        new IpCountdownTask(connection, old, "old").run();
        assertThrows(IllegalStateException.class, () -> old.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
        String tag = connection.ipRequestTag;
        // Moving the start time back by 26 makes the current countdown treat its wait as over; it
        // must issue a new ipRequestTag and keep connecting.
        connection.ipRequestStartTime -= 26;
        new IpCountdownTask(connection, connection.ipRequestTimer, tag).run();
        assertNotEquals(tag, connection.ipRequestTag);
        assertTrue(connection.connecting);

        // A proxy that answers every call with null, standing for a socket that is no longer the
        // connection's current one.
        INonBlockingConnection replaced = (INonBlockingConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{INonBlockingConnection.class}, (proxy, method, args) -> null);
        ConnectionListener listener = new ConnectionListener(connection, replaced, connection.generation);
        // A login success and a kick arriving on the replaced socket must both be ignored:
        // isCanConnect stays true and no endpoint is recorded.
        listener.loginStatusMsg((short) 1);
        listener.kickMsg(new KickMessage("late"));
        assertTrue(WKIMApplication.getInstance().isCanConnect);
        assertNull(connection.getAuthenticatedEndpoint());
        WKMsg msg = new WKMsg();
        SendTask task = new SendTask(msg, null, new SendTask.Callback() {
            @Override
            public void onSent(WKMsg message, wkim.entity.SentMessageEntry context) {
                fail("written on a replaced socket");
            }

            @Override
            public void onFailed(WKMsg message) {
                message.status = WKMsg.STATUS_FAIL;
            }
        });
        // A write completing on a replaced socket must not count as sent; the test expects
        // onFailed, whose callback marks the message STATUS_FAIL.
        new SendCompletionHandler(connection, replaced, task).onWritten(1);
        assertEquals(WKMsg.STATUS_FAIL, msg.status);
    }

    private String signIn(String name) {
        // Creates the session on the server and saves it through WKConfig as the signed-in user,
        // which is what lets the client log in.
        String[] session = server.signIn(name);
        UserInfoEntity user = new UserInfoEntity();
        user.uid = session[0];
        user.token = session[1];
        user.name = name;
        WKConfig.getInstance().saveUserInfo(user);
        return user.uid;
    }

    private void listen(String... keys) {
        // Each listener records key and param together, e.g. "a{}" for the command a with an empty
        // param.
        for (String key : keys) WKIM.getInstance().getCMDManager().addCmdListener(key,
                cmd -> commands.add(cmd.cmdKey + cmd.paramJsonObject));
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The main looper is idled before each time check, so callbacks posted to it run between
        // polls; checks come every 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
