/*
 * Stand-in for the route pool's servers and network (test scope only). On the API stand-in:
 * GET /v1/common/network-probe (answers the nonce as the app "zhonghe"), /v1/common/network-nodes
 * (the route directory from its state: version, API and IM nodes), /v1/common/ip-recovery (the
 * signed IP route list from its state, signed with this run's Ed25519 key, whose public half the
 * setting gives as `recovery_key`; it can also sign badly or hand out an expired list) and
 * /v1/user/account/status (uid, account_status, allowed, from the sign-in sessions and the blocked
 * uids). The network (setting `net`): an HTTP CONNECT listener through which the pool's clients
 * open each connection, named by the address the code connects to; it reaches the API stand-in's
 * TLS listener, unless the address is cut (refused, and its open tunnels closed).
 */
package stubs.server;

import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PoolRoutes {
    public static final String API_PRIMARY = node("rongyan-primary", "'url':'https://api.service.example'", 0);
    public static final String API_DIRECT = node("rongyan-direct", "'url':'https://api.service.example','connect_ip':'203.0.113.10'", 10);
    public static final String API_EDGE = node("rongyan-edge", "'url':'https://api-edge.service.example'", 100);
    public static final String API_PAGES = node("rongyan-pages", "'url':'https://edge-pages.service.example'", 200);
    public static final String IM_PRIMARY = node("rongyan-primary-im", "'host':'im.service.example','port':5100", 0);
    public static final String IM_DIRECT = node("rongyan-direct-im", "'host':'203.0.113.10','port':5100", 10);
    public static final String IM_EDGE = node("rongyan-edge-im", "'host':'im-ws.service.example','port':443,'transport':'wss'", 100);
    public static final String IM_PAGES = node("rongyan-pages-im", "'host':'edge-pages.service.example','port':443,'transport':'wss'", 200);
    /** The address the signed recovery list hands out (for the API and the WSS route). */
    public static final String SIGNED_IP = "198.51.100.7";

    public enum Recovery { SIGNED, BAD_SIGNATURE, EXPIRED }

    /** Addresses (host:port) the network does not reach. */
    public static final Set<String> CUT = ConcurrentHashMap.newKeySet();
    /** Uids whose account is blocked. */
    public static final Set<String> BLOCKED = ConcurrentHashMap.newKeySet();
    public static volatile Recovery recovery = Recovery.SIGNED;
    /** The routes the recovery list hands out, each {host, ip, kind}. */
    public static final List<String[]> RECOVERY_ROUTES = new CopyOnWriteArrayList<>();
    /** While set, network probes wait for it (5 s at most). */
    public static volatile CountDownLatch hold;
    private static final Ed25519PrivateKeyParameters KEY = new Ed25519PrivateKeyParameters(new SecureRandom());
    private static final Map<String, Set<Socket>> TUNNELS = new ConcurrentHashMap<>();
    private static long version;
    private static String apiNodes;
    private static String imNodes;

    private PoolRoutes() {
    }

    private static String node(String id, String address, int priority) {
        return ("{'id':'" + id + "'," + address + ",'priority':" + priority + ",'enabled':true}").replace('\'', '"');
    }

    /** Serves a new directory version with these node lists (JSON objects, comma separated). */
    public static synchronized void directory(String api, String im) {
        version++;
        apiNodes = api;
        imNodes = im;
    }

    public static synchronized long version() {
        return version;
    }

    /** The built-in routes as a new directory version, all addresses reachable, recovery signing. */
    public static void reset() {
        CUT.clear();
        recovery = Recovery.SIGNED;
        RECOVERY_ROUTES.clear();
        for (String kind : new String[]{"api", "wss"}) RECOVERY_ROUTES.add(new String[]{"edge-pages.service.example", SIGNED_IP, kind});
        hold = null;
        directory(String.join(",", API_PRIMARY, API_DIRECT, API_EDGE, API_PAGES),
                String.join(",", IM_PRIMARY, IM_DIRECT, IM_EDGE, IM_PAGES));
    }

    public static void cut(String... addresses) {
        for (String address : addresses) {
            CUT.add(address);
            Set<Socket> open = TUNNELS.remove(address);
            if (open != null) for (Socket socket : open) close(socket);
        }
    }

    static void install(ApiServer api) {
        reset();
        api.route("GET", "/v1/common/network-probe", false, call -> {
            CountDownLatch wait = hold;
            if (wait != null) wait.await(5, TimeUnit.SECONDS);
            JSONObject body = new JSONObject();
            body.put("app", "zhonghe");
            body.put("status", "ok");
            body.put("nonce", call.query.get("nonce"));
            return ApiServer.Reply.ok(body);
        });
        api.route("GET", "/v1/common/network-nodes", false, call -> {
            synchronized (PoolRoutes.class) {
                return ApiServer.Reply.ok("{\"schema_version\":1,\"version\":" + version + ",\"ttl_seconds\":600,"
                        + "\"cooldown_seconds\":300,\"probe_timeout_ms\":3000,\"selection_timeout_ms\":8000,\"max_switches\":2,"
                        + "\"api_nodes\":[" + apiNodes + "],\"im_nodes\":[" + imNodes + "]}");
            }
        });
        api.route("GET", "/v1/common/ip-recovery", false, call -> ApiServer.Reply.ok(recoveryList()));
        api.route("GET", "/v1/user/account/status", false, call -> {
            String uid = call.header("uid");
            if (!api.accounts.valid(uid, call.header("token"))) return ApiServer.Reply.json(401, "{\"code\":\"session_invalid\"}");
            boolean blocked = BLOCKED.contains(uid);
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            body.put("account_status", blocked ? 2 : 1);
            body.put("allowed", !blocked);
            return ApiServer.Reply.ok(body);
        });
        StandIns.setting("net", network(URI.create(api.tlsOrigin())));
        StandIns.setting("recovery_key", Base64.getEncoder().encodeToString(KEY.generatePublicKey().getEncoded()));
    }

    private static String recoveryList() {
        long now = System.currentTimeMillis() / 1000;
        boolean expired = recovery == Recovery.EXPIRED;
        String routes = "";
        for (String[] route : RECOVERY_ROUTES) {
            routes += (routes.isEmpty() ? "" : ",") + "{\"host\":\"" + route[0] + "\",\"ip\":\"" + route[1] + "\",\"kind\":\"" + route[2] + "\"}";
        }
        byte[] payload = ("{\"audience\":\"com.rongyan.im\",\"schema\":1,\"issued\":" + (expired ? now - 7200 : now - 60)
                + ",\"expires\":" + (expired ? now - 60 : now + 3600) + ",\"routes\":[" + routes + "]}").getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, KEY);
        signer.update(payload, 0, payload.length);
        byte[] signature = signer.generateSignature();
        if (recovery == Recovery.BAD_SIGNATURE) signature[0] ^= 1;
        JSONObject envelope = new JSONObject();
        envelope.put("payload", Base64.getEncoder().encodeToString(payload));
        envelope.put("signature", Base64.getEncoder().encodeToString(signature));
        return envelope.toJSONString();
    }

    /** Starts the network listener; returns its host:port. */
    private static String network(URI tls) {
        ServerSocket listener;
        try {
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(() -> tunnel(socket, tls));
                } catch (IOException ignored) {
                }
            }
        });
        return "127.0.0.1:" + listener.getLocalPort();
    }

    private static void tunnel(Socket client, URI tls) {
        String target = "";
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; !head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.write(b);
            target = head.toString(StandardCharsets.US_ASCII).split(" ")[1];
            if (CUT.contains(target)) {
                client.getOutputStream().write("HTTP/1.1 502 Unreachable\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Socket server = new Socket(tls.getHost(), tls.getPort());
            TUNNELS.computeIfAbsent(target, key -> ConcurrentHashMap.newKeySet()).add(client);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(server, client));
            pipe(client, server);
        } catch (IOException | RuntimeException ignored) {
        } finally {
            Set<Socket> open = TUNNELS.get(target);
            if (open != null) open.remove(client);
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "pool-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    static {
        // A test may reach this class first (e.g. a copy of it in a sandbox that loaded its own).
        StandIns.start();
    }
}
