/*
 * Receives protocol events for one socket and token and applies them to the shared WKConnection.
 * Login status and kick messages act only while this socket is still the current one, so events
 * from a replaced socket are ignored. Pong and ack updates apply regardless of which socket
 * delivered them.
 */
package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.interfaces.IReceivedMsgListener;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.utils.DateUtils;

import org.xsocket.connection.INonBlockingConnection;

import wkim.entity.SentMessageEntry;
import wkim.protocol.AckMessage;
import wkim.protocol.KickMessage;
import wkim.protocol.PongMessage;

public final class ConnectionListener implements IReceivedMsgListener {
    public final WKConnection connection;
    public final INonBlockingConnection socket;
    public final long token;

    public ConnectionListener(WKConnection connection, INonBlockingConnection socket, long token) {
        this.connection = connection;
        this.socket = socket;
        this.token = token;
    }

    @Override
    public final void loginStatusMsg(short status) {
        if (connection.isCurrentConnection(socket)) connection.onLoginStatus(status, token);
    }

    @Override
    public final void pongMsg(PongMessage pongMsg) {
        // Records the pong time in seconds and resets the missed-pong counter that the keepalive
        // logic reads.
        connection.lastPongTime = DateUtils.getInstance().getCurrentSeconds();
        connection.missedPongCount = 0;
    }

    @Override
    public final void sendAckMsg(AckMessage sendAckMsg) {
        SentMessageEntry wkSendMsgEntity = connection.sendingMessages.get(sendAckMsg.messageKey);
        // Acks for keys not in sendingMessages are ignored. A known entry is marked no longer
        // pending and stored back under the same key.
        if (wkSendMsgEntity != null) {
            wkSendMsgEntity.pending = false;
            connection.sendingMessages.put(sendAckMsg.messageKey, wkSendMsgEntity);
        }
    }

    @Override
    public final void reconnect() {
        // Turns connecting back on before asking for a reconnect, and skips the current-socket
        // check.
        WKIMApplication.getInstance().isCanConnect = true;
        connection.reconnect();
    }

    @Override
    public final void kickMsg(KickMessage kickMsg) {
        if (connection.isCurrentConnection(socket)) {
            // Disconnects before publishing status KICKED with reason "ReasonConnectKick".
            WKIM.getInstance().getConnectionManager().disconnect(true);
            WKIM.getInstance().getConnectionManager().setConnectionStatus(ConnectionManager.KICKED, "ReasonConnectKick");
        }
    }
}
