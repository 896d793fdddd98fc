/*
 * Runs a scheduled reconnect only while it is still the connection's pending task and its token
 * matches the current generation. It clears itself as the pending task first, and reconnects only
 * if the application allows connecting.
 */
package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.WKIMApplication;

public final class ReconnectTask implements Runnable {
    public final WKConnection connection;
    public final long token;

    public ReconnectTask(WKConnection connection, long token) {
        this.connection = connection;
        this.token = token;
    }

    @Override
    public final void run() {
        synchronized (connection) {
            if (connection.reconnectTask != this) return;
            connection.reconnectTask = null;
            if (!connection.isCurrentGeneration(token)) return;
            if (WKIMApplication.getInstance().isCanConnect) connection.reconnect();
        }
    }
}
