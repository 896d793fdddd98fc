/*
 * The IM connection: one socket at a time (TCP through xSocket, or WSS through WssConnection),
 * logged in with the session in WKIMApplication, kept alive with PING/PONG, sending messages that
 * the server acks by key, and reconnecting after a drop, missed pongs or a failed attempt. Every
 * attempt and every teardown starts a new generation; the sockets, timers and tasks of an older
 * generation find it out (isCurrentConnection, isCurrentGeneration) and do nothing.
 */
package com.lorvevan.wukongim.message;

import android.text.TextUtils;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKNetworkPool;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.utils.DateUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xsocket.connection.IConnection;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IWriteCompletionHandler;
import org.xsocket.connection.NonBlockingConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import wkim.entity.SentMessageEntry;
import wkim.protocol.AckMessage;
import wkim.protocol.KickMessage;
import wkim.protocol.PacketCodec;
import wkim.protocol.PongMessage;
import wkim.task.SendTask;

/**
 * In the shown methods, the plain fields are read and written under this object's monitor. The
 * single executor runs address requests, socket opens, heartbeats and reconnects one after
 * another.
 */
public class WKConnection {
    private static final String TAG = "WKConnection";

    /**
     * Interval between PINGs after a login, and also the delay before the first PING.
     */
    public long pingIntervalMillis = 30_000;
    /** Pings left unanswered before the connection counts as lost. */
    public int maxMissedPongs = 2;
    /**
     * Wait before the next attempt after a failed open or a lost socket.
     */
    public long reconnectDelayMillis = 2_000;

    /**
     * Set in seconds, from DateUtils, when a login is accepted.
     */
    volatile long lastPongTime;
    /**
     * Counted up for each PING sent. With the default of 2: the PING at 30 s sets it to 1, the
     * PING at 60 s sets it to 2, and at 90 s heartbeat reconnects unless the count was set below 2
     * in between.
     */
    volatile int missedPongCount;
    /** Messages sent and not yet acked, by message key (clientMsgNO); resent after each login. */
    final Map<String, SentMessageEntry> sendingMessages = new ConcurrentHashMap<>();
    Timer ipRequestTimer;
    /**
     * Identifies the address request of the current attempt; an address delivered under any other
     * tag is ignored.
     */
    String ipRequestTag;
    long ipRequestStartTime;
    /**
     * The address of the current attempt; start clears it so that an older address is never
     * reused.
     */
    volatile String ip = "";
    volatile int port;
    /**
     * True from start until the open fails, the login is answered or teardown runs; while it is
     * set, start does nothing.
     */
    boolean connecting;
    /**
     * The last reconnect scheduled; teardown only drops this reference.
     */
    ReconnectTask reconnectTask;

    /**
     * Raised by start and by teardown. Callbacks carry the value they were created with and
     * compare it later. For example, start sets 5, then a reconnect's teardown sets 6 and its
     * start sets 7, so a late address or login answer for 5 is ignored.
     */
    long generation;
    private INonBlockingConnection connection;
    private String endpoint;
    /**
     * Volatile because getAuthenticatedEndpoint reads it without the lock.
     */
    private volatile String authenticatedEndpoint;
    /**
     * Sending writes only while this is true; before a login, messages wait for the resend in
     * onLoginStatus.
     */
    private boolean loggedIn;
    /**
     * Tells the status listeners SUCCESS on the first login after connect() and RECONNECTED on
     * later logins; only connect() resets it.
     */
    private boolean loggedInBefore;
    private ScheduledFuture<?> heartbeat;
    /**
     * One daemon thread, so it does not keep the process alive; its tasks run one at a time, so a
     * slow open delays the next heartbeat or reconnect.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "wk-connection");
        thread.setDaemon(true);
        return thread;
    });
    private final SendTask.Callback sendCallback = new SendTask.Callback() {
        @Override
        public void onSent(WKMsg message, SentMessageEntry context) {
            // Only a message that an earlier failure marked FAIL goes back to SENDING and is
            // refreshed; a message already SENDING needs no refresh.
            if (message.status != WKMsg.STATUS_FAIL) return;
            message.status = WKMsg.STATUS_SENDING;
            WKIM.getInstance().getMsgManager().refresh(message);
        }

        /** The message stays pending and is sent again after the next login. */
        @Override
        public void onFailed(WKMsg message) {
            message.status = WKMsg.STATUS_FAIL;
            WKIM.getInstance().getMsgManager().refresh(message);
        }
    };
    /**
     * Used for CONNECT and PING writes: a write that fails after being queued is only logged.
     */
    private static final IWriteCompletionHandler LOG_FAILURE = new IWriteCompletionHandler() {
        @Override
        public void onWritten(int written) {
        }

        @Override
        public void onException(IOException e) {
            WKLoggerUtils.getInstance().e(TAG, "write failed:" + e.getMessage());
        }
    };

    WKConnection() {
    }

    public static WKConnection getInstance() {
        return ConnectionHolder.connection;
    }

    /** The endpoint whose socket completed login (a wss:// URL, or the TCP host), or null. */
    public String getAuthenticatedEndpoint() {
        return authenticatedEndpoint;
    }

    synchronized boolean isCurrentConnection(INonBlockingConnection socket) {
        // Compares identity; a null socket never matches, even when there is no connection.
        return socket != null && socket == connection;
    }

    synchronized boolean isCurrentGeneration(long token) {
        return token == generation;
    }

    synchronized void stopIpRequestTimer() {
        // Called by start, onAddress and teardown; cancelling a Timer that is already cancelled
        // has no effect.
        if (ipRequestTimer != null) ipRequestTimer.cancel();
        ipRequestTimer = null;
    }

    /** Starts connecting, unless connected or connecting already; the first login then reports SUCCESS. */
    public void connect() {
        // fresh resets loggedInBefore, so the next accepted login reports SUCCESS rather than
        // RECONNECTED.
        start(true);
    }

    /** Drops the connection, if any, and connects again at once. */
    public void reconnect() {
        synchronized (this) {
            teardown();
        }
        // start runs after the lock is released; if another thread started an attempt in between,
        // this one returns because connecting is set.
        start(false);
    }

    public void disconnect(boolean isLogout) {
        // Runs before the lock is taken.
        WKNetworkPool.get().cancelIMSelection();
        synchronized (this) {
            if (isLogout) {
                WKIMApplication.getInstance().isCanConnect = false;
                // Only a logout drops the pending messages; a plain disconnect keeps them, and
                // they are resent after the next login.
                sendingMessages.clear();
            }
            teardown();
        }
    }

    public void sendMessage(WKMsg msg) {
        SentMessageEntry entry = new SentMessageEntry(msg);
        // Registered before writing so that the SENDACK, looked up by clientMsgNO, finds the
        // entry; a second message with the same clientMsgNO replaces the first one's entry.
        sendingMessages.put(msg.clientMsgNO, entry);
        send(entry);
    }

    private void start(boolean fresh) {
        String tag;
        long token;
        synchronized (this) {
            // The check and the setting of connecting happen under one lock, so only one attempt
            // runs at a time; with isCanConnect false (before connection(), or after a logout or a
            // refused login) nothing starts.
            if (!WKIMApplication.getInstance().isCanConnect || connecting || connection != null) return;
            if (fresh) loggedInBefore = false;
            connecting = true;
            // The token this attempt's address callback, socket handler and login answer carry.
            token = ++generation;
            ip = "";
            port = 0;
            stopIpRequestTimer();
            // A new random tag for each attempt, so an address answer from an earlier request
            // cannot be taken for this one.
            tag = UUID.randomUUID().toString();
            ipRequestTag = tag;
            ipRequestStartTime = DateUtils.getInstance().getCurrentSeconds();
            Timer timer = new Timer("wk-ip-request", true);
            ipRequestTimer = timer;
            // Fires every second, starting after one second; stopIpRequestTimer cancels it once an
            // address is accepted or the generation ends.
            timer.schedule(new IpCountdownTask(this, timer, tag), 1000, 1000);
        }
        // Published after the lock is released, as are all status changes in this class.
        WKIM.getInstance().getConnectionManager().setConnectionStatus(ConnectionManager.CONNECTING, "ReasonConnecting");
        // The address listener is asked on the executor thread; its answer may come on any thread
        // at any time, and onAddress filters it by tag and token.
        executor.execute(() -> WKIM.getInstance().getConnectionManager()
                .getIpAndPort((ip, port) -> onAddress(tag, token, ip, port)));
    }

    private void onAddress(String tag, long token, String ip, int port) {
        synchronized (this) {
            // An answer with an old tag, from an older generation, or with an empty ip or port 0
            // is dropped, and the countdown timer keeps running.
            if (!TextUtils.equals(tag, ipRequestTag) || !isCurrentGeneration(token) || TextUtils.isEmpty(ip) || port == 0) return;
            this.ip = ip;
            this.port = port;
            stopIpRequestTimer();
        }
        // The socket is opened on the executor thread, not on the thread that delivered the
        // address.
        executor.execute(() -> open(token, ip, port));
    }

    private void open(long token, String ip, int port) {
        INonBlockingConnection socket;
        try {
            InetSocketAddress tcp = ip.startsWith("wss://") ? null : WKApiConfig.im(ip, port);
            socket = tcp == null ? WssConnection.connect(ip) : new NonBlockingConnection(tcp.getAddress(), tcp.getPort());
        } catch (IOException | RuntimeException e) {
            WKLoggerUtils.getInstance().e(TAG, "connect to " + ip + " failed:" + e);
            synchronized (this) {
                // Only a failure in the current generation clears connecting and retries after
                // reconnectDelayMillis; for an older generation the failure is only logged.
                if (isCurrentGeneration(token)) {
                    connecting = false;
                    scheduleReconnect();
                }
            }
            return;
        }
        synchronized (this) {
            // A disconnect or reconnect may have ended this attempt while the socket was opening;
            // the new socket is then closed instead of adopted.
            if (!isCurrentGeneration(token) || !WKIMApplication.getInstance().isCanConnect) {
                close(socket);
                return;
            }
            // Stored before login so that lost and isCurrentConnection already recognize this
            // socket while the login is in flight.
            connection = socket;
            endpoint = ip;
        }
        try {
            // With asynchronous flushing, write returns before the bytes are sent, and later
            // failures go to the completion handler.
            socket.setFlushmode(IConnection.FlushMode.ASYNC);
            socket.setHandler(new SocketHandler(this, socket, token));
            JSONObject login = new JSONObject().put("uid", WKIMApplication.getInstance().uid)
                    .put("token", WKIMApplication.getInstance().token).put("device", "android");
            write(socket, PacketCodec.CONNECT, login.toString());
        } catch (IOException | JSONException e) {
            // A setup failure goes through lost, which tears this socket down and schedules a
            // reconnect because the socket is still current.
            lost(socket);
        }
    }

    /** The login result of the socket of generation token: 1 accepted; anything else stops connecting. */
    void onLoginStatus(short status, long token) {
        INonBlockingConnection socket;
        int published;
        synchronized (this) {
            // An answer for an older generation, or one that arrives after teardown, is ignored.
            if (!isCurrentGeneration(token) || connection == null) return;
            connecting = false;
            socket = connection;
            if (status == 1) {
                loggedIn = true;
                authenticatedEndpoint = endpoint;
                lastPongTime = DateUtils.getInstance().getCurrentSeconds();
                missedPongCount = 0;
                // The first PING goes out one interval after the login, and then one every
                // interval.
                heartbeat = executor.scheduleAtFixedRate(() -> heartbeat(token), pingIntervalMillis,
                        pingIntervalMillis, TimeUnit.MILLISECONDS);
                published = loggedInBefore ? ConnectionManager.RECONNECTED : ConnectionManager.SUCCESS;
                loggedInBefore = true;
            } else {
                // With isCanConnect false, neither scheduleReconnect nor start tries again until
                // connection() sets it.
                WKIMApplication.getInstance().isCanConnect = false;
                // A refused login still reached the route: the pool takes it as connected, not failed.
                authenticatedEndpoint = endpoint;
                WKNetworkPool.get().imConnected();
                teardown();
                published = ConnectionManager.FAIL;
            }
        }
        WKIM.getInstance().getConnectionManager().setConnectionStatus(published,
                published == ConnectionManager.FAIL ? "ReasonAuthFail" : "ReasonNone");
        if (published == ConnectionManager.FAIL) return;
        // Only an accepted login reaches this point; the refused branch has already told the pool.
        WKNetworkPool.get().imConnected();
        // Every entry still pending is written on the socket that just logged in, in no fixed
        // order; messages queued while offline or left unacked before a drop go out here.
        for (SentMessageEntry entry : sendingMessages.values()) if (entry.pending) send(entry, socket);
    }

    private void heartbeat(long token) {
        INonBlockingConnection socket;
        synchronized (this) {
            // A heartbeat from an older generation, or one that runs before a login, does nothing.
            if (!isCurrentGeneration(token) || !loggedIn) return;
            if (missedPongCount >= maxMissedPongs) {
                WKLoggerUtils.getInstance().e(TAG, missedPongCount + " pings without pong, reconnecting");
                // Called with the lock held; the monitor is reentrant, so reconnect's teardown and
                // start run inside this call.
                reconnect();
                return;
            }
            missedPongCount++;
            socket = connection;
        }
        // Written after the lock is released; a write that throws at once ends in lost.
        write(socket, PacketCodec.PING, "{}");
    }

    /** An ack whose entry the listener has marked no longer pending completes the message. */
    void onAcked(AckMessage ack) {
        SentMessageEntry entry = sendingMessages.get(ack.messageKey);
        // A key without an entry, such as a second ack for the same message or an ack after a
        // logout cleared the map, is ignored.
        if (entry == null || entry.pending) return;
        // Removed before onSendAck, so a duplicate ack finds no entry.
        sendingMessages.remove(ack.messageKey);
        WKIM.getInstance().getMsgManager().onSendAck(entry.message, ack.messageID, ack.messageSeq, ack.reasonCode);
    }

    /** The socket closed or failed: if it was the current one, connect again after a delay. */
    void lost(INonBlockingConnection socket) {
        synchronized (this) {
            // Sockets that are no longer current are ignored, so the close of a replaced socket
            // cannot tear down a newer connection.
            if (!isCurrentConnection(socket)) return;
            WKLoggerUtils.getInstance().e(TAG, "connection lost");
            teardown();
            scheduleReconnect();
        }
    }

    private void send(SentMessageEntry entry) {
        INonBlockingConnection socket;
        synchronized (this) {
            socket = loggedIn ? connection : null;
        }
        if (socket != null) send(entry, socket);
    }

    private void send(SentMessageEntry entry, INonBlockingConnection socket) {
        WKMsg msg = entry.message;
        SendTask task = new SendTask(msg, entry, sendCallback);
        try {
            // Both key and client_msg_no carry the clientMsgNO; onAcked looks up the ack's key in
            // sendingMessages, which uses the same value.
            JSONObject body = new JSONObject().put("key", msg.clientMsgNO).put("client_msg_no", msg.clientMsgNO)
                    .put("channel_id", msg.channelID).put("channel_type", msg.channelType)
                    .put("setting", new JSONObject().put("receipt", msg.setting.receipt))
                    .put("payload", new JSONObject(msg.content));
            // If msg.content is not valid JSON, building the payload throws, and the message is
            // marked failed below.
            byte[] packet = PacketCodec.encode(PacketCodec.SEND, body.toString());
            // The outcome of the asynchronous write goes to SendCompletionHandler together with
            // the task.
            socket.write(packet, 0, packet.length, new SendCompletionHandler(this, socket, task));
        } catch (IOException | JSONException | RuntimeException e) {
            WKLoggerUtils.getInstance().e(TAG, "send failed:" + e.getMessage());
            // An immediate failure marks the message FAIL but leaves its entry in sendingMessages
            // for the resend after the next login.
            task.callback.onFailed(msg);
        }
    }

    private void write(INonBlockingConnection socket, int type, String body) {
        byte[] packet = PacketCodec.encode(type, body);
        try {
            socket.write(packet, 0, packet.length, LOG_FAILURE);
        } catch (IOException | RuntimeException e) {
            // Only a write that throws at once counts as a lost socket; later failures reach
            // LOG_FAILURE, which only logs them.
            lost(socket);
        }
    }

    /** Ends the current generation: its socket, heartbeat, address request and pending reconnect. */
    private void teardown() {
        // Callers hold the lock. Raising the generation first turns every callback, timer and
        // heartbeat of the ending attempt stale.
        generation++;
        INonBlockingConnection old = connection;
        connection = null;
        endpoint = null;
        authenticatedEndpoint = null;
        WKNetworkPool.get().imDisconnected();
        loggedIn = false;
        connecting = false;
        // false leaves a heartbeat that is already running uninterrupted; its generation check
        // keeps it from acting.
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = null;
        stopIpRequestTimer();
        // Dropping the reference does not cancel the task; a ReconnectTask already scheduled still
        // runs, carrying the generation it was created with.
        reconnectTask = null;
        // The old socket is closed last, after every field already points away from it.
        if (old != null) close(old);
    }

    private void scheduleReconnect() {
        if (!WKIMApplication.getInstance().isCanConnect) return;
        // Captures the generation at scheduling time, after teardown has raised it, so any later
        // teardown makes this task stale.
        ReconnectTask task = new ReconnectTask(this, generation);
        reconnectTask = task;
        executor.schedule(task, reconnectDelayMillis, TimeUnit.MILLISECONDS);
    }

    private static void close(INonBlockingConnection socket) {
        try {
            socket.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    void dispatch(PacketCodec.Packet packet, ConnectionListener listener) throws JSONException {
        // Runs on the reading thread inside onData; an empty body counts as {}, and a body that is
        // not JSON throws, which makes onData ask for a reconnect.
        JSONObject body = new JSONObject(packet.body.isEmpty() ? "{}" : packet.body);
        switch (packet.type) {
            case PacketCodec.CONNACK:
                listener.loginStatusMsg((short) body.optInt("status"));
                break;
            case PacketCodec.PONG:
                listener.pongMsg(new PongMessage());
                break;
            case PacketCodec.SENDACK:
                AckMessage ack = new AckMessage();
                ack.messageKey = body.optString("key");
                ack.messageID = body.optString("message_id");
                ack.messageSeq = body.optLong("message_seq");
                ack.reasonCode = body.optInt("reason");
                listener.sendAckMsg(ack);
                // The listener sees the ack first and onAcked runs after it, because onAcked
                // completes only an entry no longer marked pending.
                onAcked(ack);
                break;
            case PacketCodec.KICK:
                listener.kickMsg(new KickMessage(body.optString("reason")));
                break;
            case PacketCodec.RECV:
                WKIM.getInstance().getMsgManager().received(body);
                break;
            case PacketCodec.CMD:
                // A missing param arrives as null; handleCMD drops only a null key, and optString
                // never returns null.
                WKIM.getInstance().getCMDManager().handleCMD(body.optString("cmd"), body.optJSONObject("param"));
                break;
            // Packet types not handled here are skipped without error.
            default:
                break;
        }
    }

    /** Reads one socket: whole packets go to the connection, through a listener bound to this socket and generation. */
    public static final class SocketHandler implements IDataHandler, IDisconnectHandler {
        final WKConnection owner;
        final INonBlockingConnection socket;
        final ConnectionListener listener;
        /**
         * One codec per socket, so a packet split across several onData calls is reassembled from
         * its own bytes only.
         */
        final PacketCodec codec = new PacketCodec();

        SocketHandler(WKConnection owner, INonBlockingConnection socket, long token) {
            this.owner = owner;
            this.socket = socket;
            this.listener = new ConnectionListener(owner, socket, token);
        }

        /** Synchronized: WssConnection may deliver from two threads at once. */
        @Override
        public synchronized boolean onData(INonBlockingConnection connection) {
            try {
                int available;
                while ((available = socket.available()) > 0) codec.feed(socket.readBytesByLength(available));
                // Complete packets are dispatched in the order they arrived; a partial packet
                // stays in the codec for the next call.
                for (PacketCodec.Packet packet; (packet = codec.next()) != null; ) owner.dispatch(packet, listener);
            } catch (IOException | JSONException | RuntimeException e) {
                WKLoggerUtils.getInstance().e(TAG, "unreadable stream:" + e);
                // A read error on the current socket asks for a new connection; a stale socket is
                // only closed.
                if (owner.isCurrentConnection(socket)) listener.reconnect();
                else close(socket);
            }
            return true;
        }

        @Override
        public boolean onDisconnect(INonBlockingConnection connection) {
            // lost ignores sockets that are no longer current.
            owner.lost(socket);
            return true;
        }
    }
}
