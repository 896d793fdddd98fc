/*
 * Timer tick that watches a pending request for the server address. A tick from a replaced timer,
 * a different request tag, or while connecting is disabled cancels its own timer. Once ip and port
 * are both set, the timer stops. After 26 s without them, it stops, clears connecting and
 * reconnects.
 */
package com.lorvevan.wukongim.message;

import android.text.TextUtils;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.utils.DateUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class IpCountdownTask extends TimerTask {
    public final WKConnection connection;
    public final Timer timer;
    public final String requestTag;

    public IpCountdownTask(WKConnection connection, Timer timer, String requestTag) {
        this.connection = connection;
        this.timer = timer;
        this.requestTag = requestTag;
    }

    @Override
    public final void run() {
        synchronized (connection) {
            // Identity and tag checks let a leftover task from an earlier request stop itself
            // instead of acting on the new one.
            if (connection.ipRequestTimer != timer || !TextUtils.equals(connection.ipRequestTag, requestTag) || !WKIMApplication.getInstance().isCanConnect) {
                timer.cancel();
                return;
            }
            long currentSec = DateUtils.getInstance().getCurrentSeconds();
            // Example: a request started at second 100 times out on the first tick at second 126
            // or later, since 126 − 100 = 26.
            if (currentSec - connection.ipRequestStartTime >= 26) {
                connection.stopIpRequestTimer();
                if (TextUtils.isEmpty(connection.ip) || connection.port == 0) {
                    WKLoggerUtils.getInstance().e("WKConnection", "Request for IP has timed out");
                    connection.connecting = false;
                    connection.reconnect();
                }
            } else {
                if (!TextUtils.isEmpty(connection.ip) && connection.port != 0) {
                    connection.stopIpRequestTimer();
                    WKLoggerUtils.getInstance().e("WKConnection", "Request IP countdown has been destroyed");
                } else
                    WKLoggerUtils.getInstance().e("WKConnection", "Requesting IP countdown--->" + (currentSec - connection.ipRequestStartTime));
            }
        }
    }
}
