/*
 * Stand-in for the app's HTTP API server (test scope only, never in the app). A JDK HttpServer on
 * this machine with in-memory state. Sign-in issues a uid and token for a name; every other route
 * that asks for it checks the `uid`/`token` headers against the signed-in sessions.
 */
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

public final class ApiServer implements Closeable {

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    /** One request: method, path parameters, query, headers, body and the signed-in uid. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final HttpExchange exchange;
        public final byte[] body;
        public String uid;

        Call(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            JSONObject object = body.length == 0 ? null : JSON.parseObject(text());
            return object == null ? new JSONObject() : object;
        }
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final String type;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply json(int status, Object value) {
            String text = value instanceof String ? (String) value : JSON.toJSONString(value);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply ok(Object value) {
            return json(200, value);
        }

        /** The app's error shape: HTTP 400 with {"status":code,"msg":msg}. */
        public static Reply error(int code, String msg) {
            JSONObject body = new JSONObject();
            body.put("status", code);
            body.put("msg", msg);
            return json(400, body);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Signed-in users: name -> uid, token -> uid. */
    public static final class Accounts {
        private final AtomicLong next = new AtomicLong(10000);
        public final Map<String, String> uidByName = new ConcurrentHashMap<>();
        public final Map<String, String> nameByUid = new ConcurrentHashMap<>();
        public final Map<String, String> uidByToken = new ConcurrentHashMap<>();

        public synchronized JSONObject signIn(String name) {
            String uid = uidByName.computeIfAbsent(name, n -> "u" + next.incrementAndGet());
            nameByUid.put(uid, name);
            String token = UUID.randomUUID().toString().replace("-", "");
            uidByToken.put(token, uid);
            JSONObject result = new JSONObject();
            result.put("uid", uid);
            result.put("token", token);
            result.put("name", name);
            return result;
        }

        public boolean valid(String uid, String token) {
            return uid != null && token != null && uid.equals(uidByToken.get(token));
        }

        public void signOut(String token) {
            if (token != null) uidByToken.remove(token);
        }
    }

    private static final class Entry {
        final String method;
        final String[] pattern;
        final boolean auth;
        final Route route;

        Entry(String method, String pattern, boolean auth, Route route) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.auth = auth;
            this.route = route;
        }

        boolean matches(Call call) {
            if (!method.equals("*") && !method.equalsIgnoreCase(call.method)) return false;
            String[] parts = call.path.split("/");
            if (parts.length != pattern.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    if (parts[i].isEmpty()) return false;
                    found.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
                } else if (!pattern[i].equals(parts[i])) {
                    return false;
                }
            }
            call.params.putAll(found);
            return true;
        }
    }

    public final Accounts accounts = new Accounts();
    private final List<Entry> routes = new ArrayList<>();
    private final HttpServer server;
    private final HttpsServer tlsServer;

    /** Listens on HTTP and, with a TLS context, also on HTTPS; both serve the same routes. */
    public ApiServer(int port, SSLContext tls) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        tlsServer = tls == null ? null : HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (tlsServer != null) tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer listener : tlsServer == null ? new HttpServer[]{server} : new HttpServer[]{server, tlsServer}) {
            listener.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "api-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            listener.createContext("/", this::serve);
        }
        route("POST", "/v1/user/login", false, call -> {
            String name = call.json().getString("name");
            if (name == null || name.isBlank()) return Reply.error(400, "name required");
            return Reply.ok(accounts.signIn(name.trim()));
        });
        server.start();
        if (tlsServer != null) tlsServer.start();
    }

    /** Adds a route; `{name}` segments match one path segment. Routes with auth need a session. */
    public synchronized ApiServer route(String method, String pattern, boolean auth, Route route) {
        routes.add(new Entry(method, pattern, auth, route));
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's setting points its API base at. */
    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    /** The HTTPS listener's origin, which the setting gives for the code's https hosts. */
    public String tlsOrigin() {
        return "https://127.0.0.1:" + tlsServer.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            Call call = new Call(exchange, out.toByteArray());
            Entry entry = null;
            synchronized (this) {
                for (Entry candidate : routes) if (candidate.matches(call)) { entry = candidate; break; }
            }
            if (entry == null) {
                reply = Reply.json(404, "{\"status\":404,\"msg\":\"not found\"}");
            } else if (entry.auth && !accounts.valid(call.header("uid"), call.header("token"))) {
                reply = Reply.json(401, "{\"status\":401,\"msg\":\"unauthorized\"}");
            } else {
                call.uid = call.header("uid");
                reply = entry.route.handle(call);
            }
        } catch (Exception e) {
            reply = Reply.json(500, "{\"status\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        if (tlsServer != null) tlsServer.stop(0);
    }
}
