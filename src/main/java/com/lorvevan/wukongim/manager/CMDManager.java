package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.interfaces.ICMDListener;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands pushed by the server, handed to the listener registered for their key. */
public class CMDManager {
    private CMDManager() {
    }

    private static class CMDManagerBinder {
        private static final CMDManager MANAGER = new CMDManager();
    }

    public static CMDManager getInstance() {
        return CMDManagerBinder.MANAGER;
    }

    private final Map<String, ICMDListener> listeners = new ConcurrentHashMap<>();

    /** One listener per command key; a later one replaces it. */
    public void addCmdListener(String key, ICMDListener listener) {
        if (key != null && listener != null) listeners.put(key, listener);
    }

    /** A received command: its listener gets it on the main thread; a key with none is dropped. The SDK applies a message's revoke itself. */
    public void handleCMD(String cmdKey, JSONObject param) {
        if (cmdKey == null) return;
        WKIM.getInstance().runOnMainThread(() -> {
            if ("message_revoke".equals(cmdKey)) WKIM.getInstance().getMsgManager().revoked(param);
            ICMDListener listener = listeners.get(cmdKey);
            if (listener != null) listener.onMsg(new WKCMD(cmdKey, param));
        });
    }
}
