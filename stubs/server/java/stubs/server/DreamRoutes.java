/*
 * Stand-ins (test scope only) for the servers of the Dream H5 entry, answering from the state held
 * here:
 * - the node manifest WKCommonModel.getDreamH5Nodes reads: GET /v1/common/dream_h5/nodes, in the
 *   shape of the project's DreamH5Nodes (camelCase keys);
 * - the H5 nodes: each node() is its own HTTPS listener on this machine (test certificate) whose
 *   GET /node-probe.json answers {"app":"dream-h5"} after the node's delay, or 503 when it is down;
 * - CF candidate discovery: GET /v1/cf-candidates/{project} serves the candidates held here in a
 *   schema-2 pool signed with this run's own Ed25519 key; install() adds its public half to the
 *   setting (kind cf-key), as the one trusted key besides the code's own;
 * - the H5 app at the CF candidates: GET /node-probe.json on the API server's listeners, which the
 *   setting's `tls` origin routes the candidates' https URLs to.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class DreamRoutes {
    public static final String KEY_ID = "stand-in-run-1";
    public static final String SOURCE = "stand-in";
    /** This run's signing key (Ed25519 private key bytes); its public half is the setting's cf-key. */
    public static final byte[] KEY = new Ed25519PrivateKeyParameters(new SecureRandom()).getEncoded();

    /** One H5 node: its own listener, its delay and whether it is up; probes counts its probes. */
    public static final class Node {
        public final long id;
        public final int sort;
        public final String url;
        public volatile long delayMillis;
        public volatile boolean up = true;
        public final AtomicInteger probes = new AtomicInteger();
        private final HttpsServer server;

        Node(long id, int sort, long delayMillis) throws IOException {
            this.id = id;
            this.sort = sort;
            this.delayMillis = delayMillis;
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "dream-node-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/node-probe.json", this::probe);
            server.start();
            url = "https://127.0.0.1:" + server.getAddress().getPort();
        }

        private void probe(HttpExchange exchange) throws IOException {
            probes.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "{\"app\":\"dream-h5\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(up ? 200 : 503, up ? body.length : -1);
            if (up) exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    /** The manifest served: entry mode, CF switch, primary and backups, and NODES. */
    public static volatile String entryMode = "priority";
    public static volatile boolean cfCandidatePoolEnabled;
    public static volatile long primaryNodeId;
    public static final List<Long> BACKUP_NODE_IDS = new CopyOnWriteArrayList<>();
    public static final List<Node> NODES = new CopyOnWriteArrayList<>();
    /** CF candidates by project, each {hostname, connectIP}. */
    public static final Map<String, List<String[]>> CANDIDATES = new ConcurrentHashMap<>();
    public static final AtomicInteger CANDIDATE_PROBES = new AtomicInteger();

    private DreamRoutes() {
    }

    /** Opens a new H5 node listener and adds it to the manifest's node list. */
    public static Node node(long id, int sort, long delayMillis) throws IOException {
        Node node = new Node(id, sort, delayMillis);
        NODES.add(node);
        return node;
    }

    /** Closes every node and empties the manifest. */
    public static void reset() {
        for (Node node : NODES) node.server.stop(0);
        NODES.clear();
        BACKUP_NODE_IDS.clear();
        entryMode = "priority";
        cfCandidatePoolEnabled = false;
        primaryNodeId = 0;
    }

    /** A discovery payload for project: candidates, generated now - 1 min, expiring in 6 h. */
    public static String payload(String project, String source, List<String[]> candidates) {
        JSONArray list = new JSONArray();
        for (String[] candidate : candidates) {
            JSONObject item = new JSONObject();
            item.put("hostname", candidate[0]);
            item.put("connectIP", candidate[1]);
            item.put("tlsServerName", candidate[0]);
            item.put("httpHost", candidate[0]);
            item.put("port", 443);
            item.put("successfulSamples", 2);
            list.add(item);
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JSONObject payload = new JSONObject();
        payload.put("schema", 1);
        payload.put("project", project);
        payload.put("mode", "staging");
        payload.put("clientMustProbe", true);
        payload.put("measurementSource", source);
        payload.put("regionSemantics", "observed-from-measurement-source-only");
        payload.put("generatedAt", now.minusSeconds(60).toString());
        payload.put("expiresAt", now.plus(6, ChronoUnit.HOURS).toString());
        payload.put("candidates", list);
        return payload.toJSONString();
    }

    /** The schema-2 discovery document holding one pool signed with key (private bytes) under keyId. */
    public static String pool(byte[] key, String keyId, String source, String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(key, 0));
        signer.update(bytes, 0, bytes.length);
        JSONObject envelope = new JSONObject();
        envelope.put("keyId", keyId);
        envelope.put("algorithm", "Ed25519");
        envelope.put("payloadBase64", Base64.getEncoder().encodeToString(bytes));
        envelope.put("signatureBase64", Base64.getEncoder().encodeToString(signer.generateSignature()));
        JSONObject item = new JSONObject();
        item.put("source", source);
        item.put("envelope", envelope);
        JSONObject root = new JSONObject();
        root.put("schema", 2);
        root.put("signedSourcePools", new JSONArray(List.of(item)));
        return root.toJSONString();
    }

    static void install(ApiServer api) {
        CANDIDATES.put("dream", new CopyOnWriteArrayList<>(List.of(
                new String[]{"node.site-g.example", "104.16.0.10"},
                new String[]{"node.site-h.example", "104.16.0.11"},
                new String[]{"api-backup.site-f.example", "172.64.0.12"})));
        StandIns.setting("cf-key", KEY_ID + ":" + SOURCE + ":"
                + Base64.getEncoder().encodeToString(new Ed25519PrivateKeyParameters(KEY, 0).generatePublicKey().getEncoded()));
        api.route("GET", "/v1/common/dream_h5/nodes", false, call -> {
            JSONObject manifest = new JSONObject();
            manifest.put("version", "stand-in-" + NODES.size());
            manifest.put("entryMode", entryMode);
            manifest.put("cfCandidatePoolEnabled", cfCandidatePoolEnabled);
            manifest.put("primaryNodeId", primaryNodeId);
            manifest.put("backupNodeIds", new ArrayList<>(BACKUP_NODE_IDS));
            JSONArray nodes = new JSONArray();
            for (Node node : NODES) {
                JSONObject item = new JSONObject();
                item.put("id", node.id);
                item.put("url", node.url);
                item.put("probeUrl", node.url + "/node-probe.json");
                item.put("sort", node.sort);
                nodes.add(item);
            }
            manifest.put("nodes", nodes);
            return ApiServer.Reply.ok(manifest);
        });
        api.route("GET", "/v1/cf-candidates/{project}", false, call -> {
            List<String[]> candidates = CANDIDATES.get(call.params.get("project"));
            if (candidates == null) return ApiServer.Reply.error(404, "unknown project");
            return ApiServer.Reply.ok(pool(KEY, KEY_ID, SOURCE, payload(call.params.get("project"), SOURCE, candidates)));
        });
        api.route("GET", "/node-probe.json", false, call -> {
            CANDIDATE_PROBES.incrementAndGet();
            return ApiServer.Reply.ok("{\"app\":\"dream-h5\"}");
        });
    }
}
