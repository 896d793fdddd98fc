/*
 * Keeps one process-wide, insertion-ordered registry of chat row providers keyed by content type,
 * built lazily by the holder class. All access is synchronized. Registering a type again replaces
 * its provider but keeps its position.
 */
package com.chat.base.msgitem;

import java.util.LinkedHashMap;
import java.util.Map;

/** The chat row providers that modules register, one per message content type. */
public class WKMsgItemViewManager {

    private WKMsgItemViewManager() {
    }

    private static class MsgItemViewManagerBinder {
        private static final WKMsgItemViewManager MANAGER = new WKMsgItemViewManager();
    }

    public static WKMsgItemViewManager getInstance() {
        return MsgItemViewManagerBinder.MANAGER;
    }

    private final Map<Integer, WKChatBaseProvider> providers = new LinkedHashMap<>();

    public synchronized void addChatItemViewProvider(int type, WKChatBaseProvider provider) {
        providers.put(type, provider);
    }

    public synchronized WKChatBaseProvider getItemProvider(int type) {
        return providers.get(type);
    }

    public synchronized Map<Integer, WKChatBaseProvider> getItemProviders() {
        // Returns a copy, so callers can iterate while modules register.
        return new LinkedHashMap<>(providers);
    }
}
