package com.chat.base.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * Where the app's servers live. The one setting that points the app at local stand-ins is the JVM
 * property {@code wk.stand-ins}, read only here: a comma list of {@code kind=address}, for example
 * {@code api=http://127.0.0.1:8090}. Without it (or without a kind) the code's own hosts stay.
 */
public class WKApiConfig {

    private static final Map<String, String> STAND_INS = standIns();
    /** The code's own API origin; {@link #ORIGIN} differs from it only when the setting names a stand-in. */
    public static final String API_ORIGIN = "https://api.service.example";
    public static final String ORIGIN = standIn("api", API_ORIGIN);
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

    /**
     * Where a TCP connection to one of the code's IM addresses goes: with an `im` stand-in
     * (host:port) set, to it; otherwise to the address itself.
     */
    public static InetSocketAddress im(String host, int port) {
        String im = STAND_INS.get("im");
        if (im == null || im.isEmpty()) return new InetSocketAddress(host, port);
        int colon = im.lastIndexOf(':');
        return new InetSocketAddress(im.substring(0, colon), Integer.parseInt(im.substring(colon + 1)));
    }

    /**
     * The lookup of the code's route hosts: with a `net` stand-in set, a name is not looked up but
     * kept on a loopback address, so {@link #net} can name it to the network stand-in.
     */
    public static final Dns DNS = STAND_INS.containsKey("net")
            ? host -> Collections.singletonList(InetAddress.getByAddress(host, new byte[]{127, 0, 0, 1})) : Dns.SYSTEM;

    /**
     * A client of the code's pinned routes: with a `net` stand-in (host:port) set, each connection
     * is opened through it with an HTTP CONNECT naming the address the code connects to (a host
     * from {@link #DNS}, or a pinned IP), and TLS then runs end to end with the code's host name.
     * Otherwise the builder is returned as it is.
     */
    public static OkHttpClient.Builder net(OkHttpClient.Builder builder) {
        String net = STAND_INS.get("net");
        if (net == null || net.isEmpty()) return builder;
        int colon = net.lastIndexOf(':');
        InetSocketAddress tunnel = new InetSocketAddress(net.substring(0, colon), Integer.parseInt(net.substring(colon + 1)));
        return builder.socketFactory(new SocketFactory() {
            @Override
            public Socket createSocket() {
                return new Socket() {
                    @Override
                    public void connect(SocketAddress endpoint, int timeout) throws IOException {
                        InetSocketAddress target = (InetSocketAddress) endpoint;
                        String address = target.getHostString() + ":" + target.getPort();
                        super.connect(tunnel, timeout);
                        getOutputStream().write(("CONNECT " + address + " HTTP/1.1\r\nHost: " + address + "\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        setSoTimeout(timeout);
                        StringBuilder head = new StringBuilder();
                        InputStream in = getInputStream();
                        for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) head.append((char) b);
                        setSoTimeout(0);
                        if (!head.toString().startsWith("HTTP/1.1 200")) {
                            close();
                            throw new ConnectException("unreachable: " + address);
                        }
                    }
                };
            }

            @Override
            public Socket createSocket(String host, int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(InetAddress host, int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }
        });
    }

    public static String getAvatarUrl(String uid) {
        return baseUrl + "users/" + uid + "/avatar";
    }
}
