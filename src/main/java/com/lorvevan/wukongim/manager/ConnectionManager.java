package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Connecting and disconnecting, where to connect to, and the connection status listeners. */
public class ConnectionManager {
    /** Connection status values given to the status listeners. */
    public static final int FAIL = 0, SUCCESS = 1, KICKED = 2, CONNECTING = 4, RECONNECTED = 6;

    private ConnectionManager() {
    }

    private static class ConnectionManagerBinder {
        private static final ConnectionManager MANAGER = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return ConnectionManagerBinder.MANAGER;
    }

    public interface IConnectionStatus {
        void onStatus(int status, String reason);
    }

    /** Asked for the server's address at each connection attempt. */
    public interface IGetSocketIpAndPortListener {
        void getSocketIpAndPort(IGetSocketIpAndPort callback);
    }

    /** The address: a host and port for TCP, or a wss:// URL and 443 for WSS. */
    public interface IGetSocketIpAndPort {
        void onGetSocketIpAndPort(String ip, int port);
    }

    private final Map<String, IConnectionStatus> statusListeners = new ConcurrentHashMap<>();
    private volatile IGetSocketIpAndPortListener addressListener;

    public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        if (key != null && listener != null) statusListeners.put(key, listener);
    }

    public void addOnGetIpAndPortListener(IGetSocketIpAndPortListener listener) {
        addressListener = listener;
    }

    public void getIpAndPort(IGetSocketIpAndPort callback) {
        IGetSocketIpAndPortListener listener = addressListener;
        if (listener == null) WKLoggerUtils.getInstance().e("ConnectionManager", "no IM address listener");
        else listener.getSocketIpAndPort(callback);
    }

    /** Connects (and keeps reconnecting) with the session set in WKIM.init. */
    public void connection() {
        WKIMApplication.getInstance().isCanConnect = true;
        WKConnection.getInstance().connect();
    }

    /** Closes the connection; a logout also stops any reconnecting until connection() is called. */
    public void disconnect(boolean isLogout) {
        WKConnection.getInstance().disconnect(isLogout);
    }

    /** Tells the status listeners, on the main thread. */
    public void setConnectionStatus(int status, String reason) {
        WKIM.getInstance().runOnMainThread(() -> {
            for (IConnectionStatus listener : statusListeners.values()) listener.onStatus(status, reason);
        });
    }
}
