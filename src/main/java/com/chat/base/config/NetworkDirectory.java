/*
 * Holds the API and IM endpoint lists plus the selection timing settings, taken either from the
 * built-in set or from a parsed JSON directory. parse rejects any out-of-range field, and any
 * host, port, scheme or connect IP outside fixed allow-lists. It then drops disabled entries,
 * reseeds required built-in nodes and sorts each list by priority. Node turns each endpoint into
 * independent, fallback, direct and websocket flags. Instances are immutable; addingApi returns a
 * new one.
 */
package com.chat.base.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class NetworkDirectory {

    public static final String PAGES_HOST = "edge-pages.service.example";
    public static final String IM_WSS_HOST = "im-ws.service.example";
    /**
     * parse rejects an API URL whose lowercased host is not in this set.
     */
    private static final Set<String> AUTHORIZED_API_HOSTS = new HashSet<>(Arrays.asList(
            "api.service.example", "api-edge.service.example", PAGES_HOST));
    /**
     * Hosts allowed for plain TCP IM nodes; the WSS hosts are checked separately in parseNodes.
     */
    private static final Set<String> AUTHORIZED_IM_HOSTS = new HashSet<>(Arrays.asList(
            "im.service.example", "203.0.113.10"));
    private static final Set<String> AUTHORIZED_CONNECT_IPS = Collections.singleton("203.0.113.10");

    /**
     * A version of 0 marks the built-in directory, or one derived from it, because parse requires
     * a version of at least 1.
     */
    public final long version;
    public final int ttlSeconds;
    public final int cooldownSeconds;
    public final int probeTimeoutMs;
    public final int selectionTimeoutMs;
    public final int maxSwitches;
    public final List<Node> api;
    public final List<Node> im;

    private NetworkDirectory(long version, int ttlSeconds, int cooldownSeconds, int probeTimeoutMs,
                             int selectionTimeoutMs, int maxSwitches, List<Node> api, List<Node> im) {
        this.version = version;
        this.ttlSeconds = ttlSeconds;
        this.cooldownSeconds = cooldownSeconds;
        this.probeTimeoutMs = probeTimeoutMs;
        this.selectionTimeoutMs = selectionTimeoutMs;
        this.maxSwitches = maxSwitches;
        this.api = Collections.unmodifiableList(api);
        this.im = Collections.unmodifiableList(im);
    }

    /**
     * Appends the new nodes after the existing API list without validating, re-sorting or
     * de-duplicating them. The settings and the IM list are reused, and this instance is left
     * unchanged.
     */
    public NetworkDirectory addingApi(List<Node> nodes) {
        List<Node> merged = new ArrayList<>(api);
        merged.addAll(nodes);
        return new NetworkDirectory(version, ttlSeconds, cooldownSeconds, probeTimeoutMs,
                selectionTimeoutMs, maxSwitches, merged, im);
    }

    /**
     * Built-in endpoints, lowest priority first: the normal host, a direct route, the edge
     * fallback and the independent pages host. The first two IM entries have no origin, so
     * imEndpoint yields their bare host.
     */
    public static NetworkDirectory bootstrap() {
        List<Node> api = new ArrayList<>();
        api.add(new Node("rongyan-primary", "https://api.service.example", "", "api.service.example", 443, 0));
        api.add(new Node("rongyan-direct", "https://api.service.example", "203.0.113.10", "api.service.example", 443, 10));
        api.add(new Node("rongyan-edge", "https://api-edge.service.example", "", "api-edge.service.example", 443, 100));
        api.add(new Node("rongyan-pages", "https://" + PAGES_HOST, "", PAGES_HOST, 443, 200));
        List<Node> im = new ArrayList<>();
        im.add(new Node("rongyan-primary-im", "", "", "im.service.example", 5100, 0));
        im.add(new Node("rongyan-direct-im", "", "", "203.0.113.10", 5100, 10));
        im.add(new Node("rongyan-edge-im", "wss://im-ws.service.example/", "", "im-ws.service.example", 443, 100));
        im.add(new Node("rongyan-pages-im", "wss://" + PAGES_HOST + "/", "", PAGES_HOST, 443, 200));
        return new NetworkDirectory(0, 600, 300, 3000, 8000, 2, api, im);
    }

    public static NetworkDirectory parse(String raw) {
        // The size limit counts characters and is checked before parsing. schema_version must be 1
        // or 2, and version must be at least 1.
        if (raw == null || raw.length() > 65536) throw new IllegalArgumentException("directory size");
        JSONObject root = JSON.parseObject(raw);
        if (root == null || (root.getIntValue("schema_version") != 1 && root.getIntValue("schema_version") != 2)
                || root.getLongValue("version") < 1)
            throw new IllegalArgumentException("directory version");
        int ttl = bounded(root, "ttl_seconds", 60, 3600);
        int cooldown = bounded(root, "cooldown_seconds", 30, 1800);
        int probeTimeout = bounded(root, "probe_timeout_ms", 1000, 5000);
        // The lower bound is the probe timeout, so a probe timeout of 3000 with a selection
        // timeout of 2000 is rejected.
        int selectionTimeout = bounded(root, "selection_timeout_ms", probeTimeout, 15000);
        int maxSwitches = bounded(root, "max_switches", 1, 3);
        // One id set spans both lists, so an id reused between an API node and an IM node fails
        // the parse.
        Set<String> ids = new HashSet<>();
        List<Node> api = parseNodes(root.getJSONArray("api_nodes"), true, ids,
                root.getIntValue("schema_version") >= 2);
        List<Node> im = parseNodes(root.getJSONArray("im_nodes"), false, ids,
                root.getIntValue("schema_version") >= 2);
        return new NetworkDirectory(root.getLongValue("version"), ttl, cooldown, probeTimeout,
                selectionTimeout, maxSwitches, api, im);
    }

    private static List<Node> parseNodes(JSONArray array, boolean apis, Set<String> ids, boolean schemaV2) {
        // Each list must hold 1 to 24 entries. A disabled entry is still fully validated, so one
        // bad entry fails the whole directory.
        if (array == null || array.isEmpty() || array.size() > 24) throw new IllegalArgumentException("node count");
        List<Node> result = new ArrayList<>();
        boolean hasActiveEdge = false;
        for (int index = 0; index < array.size(); index++) {
            JSONObject item = array.getJSONObject(index);
            String id = item.getString("id");
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(id))
                throw new IllegalArgumentException("node id");
            int priority = bounded(item, "priority", 0, 999);
            String origin = "";
            String host;
            int port;
            String connectIp = "";
            if (apis) {
                URI uri = URI.create(item.getString("url"));
                host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
                // A URL without an explicit port counts as port 443.
                port = uri.getPort() < 0 ? 443 : uri.getPort();
                // Requires an allow-listed host name that is not an IP literal, the https scheme,
                // no user info, query or fragment, and an empty or "/" path.
                if (host == null || !AUTHORIZED_API_HOSTS.contains(host.toLowerCase(Locale.ROOT))
                        || !"https".equals(uri.getScheme()) || !domain(host)
                        || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                        || !uri.getPath().isEmpty() && !"/".equals(uri.getPath()) || port < 1 || port > 65535)
                    throw new IllegalArgumentException("API origin");
                // The edge and pages hosts must use port 443 and may not be pinned to a connect
                // IP.
                if (("api-edge.service.example".equals(host) || PAGES_HOST.equals(host)) && port != 443)
                    throw new IllegalArgumentException("edge port");
                // The raw authority keeps any port written in the URL, so an explicit :8443 stays
                // in the origin.
                origin = "https://" + uri.getRawAuthority();
                connectIp = item.getString("connect_ip") == null ? "" : item.getString("connect_ip");
                if (("api-edge.service.example".equals(host) || PAGES_HOST.equals(host)) && !connectIp.isEmpty())
                    throw new IllegalArgumentException("edge connect IP");
                if (!connectIp.isEmpty() && !AUTHORIZED_CONNECT_IPS.contains(connectIp))
                    throw new IllegalArgumentException("connect IP");
            } else {
                host = item.getString("host") == null ? null : item.getString("host").toLowerCase(Locale.ROOT);
                port = bounded(item, "port", 1, 65535);
                String transport = item.getString("transport");
                if ("im-ws.service.example".equals(host) || PAGES_HOST.equals(host)) {
                    if (!"wss".equals(transport) || port != 443)
                        throw new IllegalArgumentException("IM WSS");
                    origin = "wss://" + host + "/";
                } else if (host == null || !AUTHORIZED_IM_HOSTS.contains(host.toLowerCase(Locale.ROOT))
                        || transport != null && !"tcp".equals(transport)) {
                    throw new IllegalArgumentException("IM host");
                }
            }
            // Under schema 2, a listed edge entry counts as active even when disabled; under
            // schema 1 it must be enabled. The pages host never counts.
            if (("api-edge.service.example".equals(host) || "im-ws.service.example".equals(host))
                    && (schemaV2 || item.get("enabled") == Boolean.TRUE)) {
                hasActiveEdge = true;
            }
            // Only entries whose enabled value is boolean true are kept; a missing flag drops the
            // entry.
            if (item.get("enabled") != Boolean.TRUE) continue;
            result.add(new Node(id, origin, connectIp, host, port, priority));
        }
        // Always keep an independent node; add built-in fallbacks when the directory lists no edge node.
        NetworkDirectory seed = bootstrap();
        // For example, a schema 1 directory whose only edge entry is disabled gets the built-in
        // edge node back. The built-in pages node is added only when no kept entry uses the pages
        // host.
        for (Node required : apis ? seed.api : seed.im) {
            if (required.independent()) {
                if (result.stream().noneMatch(Node::independent)) result.add(required);
                continue;
            }
            if (!hasActiveEdge && required.fallback()) result.add(required);
        }
        if (result.isEmpty()) throw new IllegalArgumentException("no active node");
        // List.sort is stable, so nodes with equal priority keep their listing order, with seeded
        // nodes after parsed ones.
        result.sort((left, right) -> Integer.compare(left.priority, right.priority));
        return result;
    }

    /**
     * Accepts only a whole Number inside min..max; a missing field, a string or 1.5 throws with
     * the field name. A long of 3000000000 wraps in intValue, no longer matches its double and is
     * rejected.
     */
    private static int bounded(JSONObject item, String field, int min, int max) {
        Object value = item.get(field);
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue())
            throw new IllegalArgumentException(field);
        int parsed = ((Number) value).intValue();
        if (parsed < min || parsed > max) throw new IllegalArgumentException(field);
        return parsed;
    }

    /**
     * Treats any host containing a colon, or made only of digits and dots, as an IP literal
     * without checking its form.
     */
    static boolean isLiteral(String host) {
        return host != null && (host.contains(":") || host.matches("[0-9.]+"));
    }

    /**
     * Needs 3 to 253 letters, digits, dots or hyphens, starting and ending with a letter or digit.
     * It must also contain a dot, have no empty label and have no .local or .localhost suffix.
     */
    private static boolean domain(String host) {
        host = host == null ? null : host.toLowerCase(Locale.ROOT);
        return host != null && !isLiteral(host) && host.matches("(?i)[a-z0-9][a-z0-9.-]{1,251}[a-z0-9]")
                && host.contains(".") && !host.contains("..")
                && !host.endsWith(".local") && !host.endsWith(".localhost");
    }

    /**
     * Host names return false at once. Unique-local IPv6 (a first byte of fc or fd) is rejected,
     * as are any-local, loopback, link-local, site-local and multicast addresses; a parse error
     * returns false.
     */
    public static boolean publicIP(String host) {
        if (!isLiteral(host)) return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            byte[] bytes = address.getAddress();
            boolean privateV6 = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
            return !privateV6 && !address.isAnyLocalAddress() && !address.isLoopbackAddress()
                    && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()
                    && !address.isMulticastAddress();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * independent means the pages host; fallback adds the edge API and WSS hosts; direct means a
     * pinned connect IP or a literal host.
     */
    public static final class Node {
        public final String id;
        public final String origin;
        public final String connectIP;
        public final String host;
        public final int port;
        public final int priority;

        public Node(String id, String origin, String connectIP, String host, int port, int priority) {
            this.id = id;
            this.origin = origin;
            this.connectIP = connectIP;
            this.host = host;
            this.port = port;
            this.priority = priority;
        }

        public boolean independent() { return PAGES_HOST.equals(host); }
        public boolean fallback() { return independent() || "api-edge.service.example".equals(host) || "im-ws.service.example".equals(host); }
        public boolean websocket() {
            return "wss://im-ws.service.example/".equals(origin)
                    || ("wss://" + PAGES_HOST + "/").equals(origin);
        }
        public String imEndpoint() {
            // A websocket node yields its origin, with #connectIP appended when one is pinned; any
            // other node yields its bare host.
            return websocket() ? (connectIP.isEmpty() ? origin : origin + "#" + connectIP) : host;
        }
        public boolean direct() { return !connectIP.isEmpty() || isLiteral(host); }
        /**
         * Joins every field except priority, so nodes that differ only in priority share a key.
         */
        public String key() { return id + "|" + origin + "|" + connectIP + "|" + host + "|" + port; }
    }
}
