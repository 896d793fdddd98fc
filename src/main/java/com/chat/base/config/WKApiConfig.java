package com.chat.base.config;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Where the app's servers live. The one setting that points the app at local stand-ins is the JVM
 * property {@code wk.stand-ins}, read only here: a comma list of {@code kind=address}, for example
 * {@code api=http://127.0.0.1:8090}. Without it (or without a kind) the code's own hosts stay.
 */
public class WKApiConfig {

    private static final Map<String, String> STAND_INS = standIns();
    public static final String ORIGIN = standIn("api", "https://api.service.example");
    /** Retrofit's base address; it ends in "/". */
    public static final String baseUrl = ORIGIN + "/v1/";

    private static Map<String, String> standIns() {
        Map<String, String> map = new HashMap<>();
        String setting = System.getProperty("wk.stand-ins", "");
        for (String entry : setting.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        return map;
    }

    /** The stand-in address of a kind of server, or the code's own value when none is set. */
    public static String standIn(String kind, String codeValue) {
        String value = STAND_INS.get(kind);
        return value == null || value.isEmpty() ? codeValue : value;
    }

    /**
     * The address to connect to for one of the code's https URLs: with a `tls` stand-in set, its
     * scheme and authority are replaced by the stand-in's; otherwise the URL is returned as is.
     */
    public static String route(String url) {
        String tls = STAND_INS.get("tls");
        if (tls == null || url == null || !url.startsWith("https://")) return url;
        int path = url.indexOf('/', "https://".length());
        return tls + (path < 0 ? "" : url.substring(path));
    }

    /**
     * The client for the code's WSS URLs: with a `wss` stand-in (host:port) set, it reaches their
     * hosts through that address, which tunnels them (HTTP CONNECT) to the stand-in's TLS listener.
     */
    public static OkHttpClient wss(OkHttpClient client) {
        String wss = STAND_INS.get("wss");
        if (wss == null || wss.isEmpty()) return client;
        int colon = wss.lastIndexOf(':');
        return client.newBuilder().proxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
                wss.substring(0, colon), Integer.parseInt(wss.substring(colon + 1))))).build();
    }

    /**
     * The address a socket to one of the code's fixed IPs (and port) is actually made to: with a
     * `tls` stand-in set, its host and port; otherwise the given ones.
     */
    public static InetSocketAddress socketAddress(String ip, int port) {
        String tls = STAND_INS.get("tls");
        if (tls == null) return new InetSocketAddress(ip, port);
        URI uri = URI.create(tls);
        return new InetSocketAddress(uri.getHost(), uri.getPort());
    }

    /**
     * A signer the setting adds to the CF candidate discovery keys (kind `cf-key`, value
     * "keyId:source:base64 Ed25519 public key"): {source, key} for that keyId, or null.
     */
    public static String[] cfSigner(String keyId) {
        String[] value = STAND_INS.getOrDefault("cf-key", "").split(":", 3);
        return value.length == 3 && value[0].equals(keyId) ? new String[]{value[1], value[2]} : null;
    }

    public static String getAvatarUrl(String uid) {
        return baseUrl + "users/" + uid + "/avatar";
    }
}
