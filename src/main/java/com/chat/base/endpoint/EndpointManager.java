package com.chat.base.endpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loose coupling between modules: a module registers a handler under an id (sid), optionally in a
 * category with a sort value; others invoke it by id, or invoke a whole category.
 */
public class EndpointManager {

    private EndpointManager() {
    }

    private static class EndpointManagerBinder {
        private static final EndpointManager MANAGER = new EndpointManager();
    }

    public static EndpointManager getInstance() {
        return EndpointManagerBinder.MANAGER;
    }

    private static final class Entry {
        final String category;
        final int sort;
        final EndpointHandler handler;

        Entry(String category, int sort, EndpointHandler handler) {
            this.category = category;
            this.sort = sort;
            this.handler = handler;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public void setMethod(String sid, EndpointHandler handler) {
        setMethod(sid, "", 0, handler);
    }

    public void setMethod(String sid, String category, EndpointHandler handler) {
        setMethod(sid, category, 0, handler);
    }

    /** A later registration under the same sid replaces the earlier one. */
    public synchronized void setMethod(String sid, String category, int sort, EndpointHandler handler) {
        entries.remove(sid);
        entries.put(sid, new Entry(category == null ? "" : category, sort, handler));
    }

    public synchronized void remove(String sid) {
        entries.remove(sid);
    }

    /** Runs the handler registered under sid; null when nothing is registered. */
    public Object invoke(String sid, Object object) {
        Entry entry;
        synchronized (this) {
            entry = entries.get(sid);
        }
        return entry == null ? null : entry.handler.invoke(object);
    }

    /**
     * Delivers the argument to every handler of the category, higher sort first (equal sorts in
     * registration order), and collects their non-null results in that order.
     */
    public List<Object> invokes(String category, Object object) {
        List<Entry> matched = new ArrayList<>();
        synchronized (this) {
            for (Entry entry : entries.values()) if (entry.category.equals(category)) matched.add(entry);
        }
        matched.sort((a, b) -> Integer.compare(b.sort, a.sort));
        List<Object> results = new ArrayList<>();
        for (Entry entry : matched) {
            Object result = entry.handler.invoke(object);
            if (result != null) results.add(result);
        }
        return results;
    }
}
