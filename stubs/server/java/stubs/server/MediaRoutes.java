/*
 * Stand-in for the app server's live-media endpoints (test scope only): publisher media grants for
 * native and device tickets with token renewal (a device grant names the session's placeholder
 * image, served here), leave, device health observations and viewer playback grants (their stream
 * playlist served here while the session runs), on in-memory sessions. These routes check their own tokens (native or device
 * ticket, viewer token), not the uid/token sign-in. install(server) registers them; sessions are
 * opened through of(server). Playback URLs keep the scheme they were asked on (the server's HTTPS
 * listener serves the callers that take https origins only).
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class MediaRoutes {
    public static final long GRANT_TTL_MS = 60_000L, PLAYBACK_TTL_MS = 30_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<ApiServer, MediaRoutes> INSTALLED = new WeakHashMap<>();

    /** One publisher session. The ticket is the native token, or the device token with a deviceId. */
    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        public final String channelId = "live_" + id.substring(0, 8), userId = "host_" + id.substring(24);
        public final String ticket = token(), deviceId;
        public final long controllerEpoch = 1;
        public volatile String mode = "VIDEO", canvas = "PORTRAIT", rtcToken;
        public volatile long revision = 1, operation, health, expiresAt, endsAt = Long.MAX_VALUE, grantTtl = GRANT_TTL_MS;
        public volatile boolean microphone = true, camera = true, revoked, left, entitled = true;
        /** The image (PNG) that stands in for the camera while it is off, or null for none. */
        public volatile byte[] placeholder;
        public volatile int renewals;
        public final List<JSONObject> peers = new CopyOnWriteArrayList<>();
        /** The health reports (plain maps, which tests in the Robolectric sandbox can read). */
        public final List<Map<String, Object>> observations = new CopyOnWriteArrayList<>();
        final Set<String> viewers = ConcurrentHashMap.newKeySet();
        /** The grants in the stream URLs handed out. */
        final Set<String> streams = ConcurrentHashMap.newKeySet();

        Session(boolean device) {
            deviceId = device ? UUID.randomUUID().toString() : null;
        }

        /** Adds a co-host: mode VIDEO or AUDIO, or a screen share (with audio or not). */
        public Session peer(String userId, String mode, boolean screen, boolean audio) {
            JSONObject peer = new JSONObject();
            peer.put("userId", userId);
            peer.put("mode", mode);
            if (screen) {
                peer.put("sourceType", "shareScreen");
                peer.put("audioAllowed", audio);
            }
            peers.add(peer);
            return this;
        }

        /** Gives the session a placeholder image of one colour (0xRRGGBB). */
        public Session placeholder(int rgb) throws java.io.IOException {
            BufferedImage image = new BufferedImage(108, 192, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            placeholder = png.toByteArray();
            return this;
        }

        /** A viewer token for watching this session. */
        public String viewer() {
            String token = token();
            viewers.add(token);
            return token;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ApiServer server;

    private MediaRoutes(ApiServer server) {
        this.server = server;
    }

    public static void install(ApiServer server) {
        MediaRoutes media = new MediaRoutes(server);
        synchronized (INSTALLED) { INSTALLED.put(server, media); }
        server.route("POST", "/api/native/media/refresh", false, call -> media.refresh(call, media.byTicket(call.json().getString("nativeToken")), false));
        server.route("POST", "/api/native/media/leave", false, media::leave);
        server.route("POST", "/api/media/devices/{id}/refresh", false, call -> media.refresh(call, media.device(call), true));
        server.route("POST", "/api/media/devices/{id}/observe", false, media::observe);
        server.route("POST", "/api/sessions/{id}/playback", false, media::playback);
        server.route("GET", "/api/sessions/{id}/placeholder", false, media::placeholder);
        server.route("GET", "/api/sessions/{id}/stream.m3u8", false, media::stream);
    }

    public static MediaRoutes of(ApiServer server) {
        synchronized (INSTALLED) { return INSTALLED.get(server); }
    }

    public Session open(boolean device) {
        Session session = new Session(device);
        sessions.put(session.id, session);
        return session;
    }

    private Session byTicket(String ticket) {
        if (ticket == null) return null;
        for (Session session : sessions.values()) if (session.ticket.equals(ticket)) return session;
        return null;
    }

    private Session device(ApiServer.Call call) {
        for (Session session : sessions.values()) {
            if (call.params.get("id").equals(session.deviceId)) {
                return session.ticket.equals(call.header("X-Media-Device-Token")) ? session : null;
            }
        }
        return null;
    }

    /** 401 unknown ticket, 403 revoked, 410 left or past its end. */
    private static ApiServer.Reply refused(Session session) {
        if (session == null) return code(401, "MEDIA_SESSION_UNKNOWN");
        if (session.revoked) return code(403, "MEDIA_SESSION_REVOKED");
        if (session.left || System.currentTimeMillis() >= session.endsAt) return code(410, "MEDIA_SESSION_ENDED");
        return null;
    }

    private ApiServer.Reply refresh(ApiServer.Call call, Session session, boolean device) throws Exception {
        ApiServer.Reply refused = refused(session);
        if (refused != null) return refused;
        long now = System.currentTimeMillis();
        JSONObject grant = new JSONObject();
        synchronized (session) {
            session.expiresAt = Math.min(now + session.grantTtl, session.endsAt);
            session.rtcToken = "rtc." + session.channelId + "." + (++session.renewals) + "." + token().substring(0, 12);
            grant.put("sessionId", session.id);
            grant.put("channelId", session.channelId);
            grant.put("userId", session.userId);
            grant.put("expiresAt", session.expiresAt);
            grant.put("mode", session.mode);
            grant.put("token", session.rtcToken);
            grant.put("peers", new JSONArray(session.peers));
            grant.put("displayName", "主播");
            if (device) {
                grant.put("controllerEpoch", session.controllerEpoch);
                grant.put("nativeHealthGeneration", session.health);
                grant.put("operationGeneration", session.operation);
                grant.put("revision", session.revision);
                JSONObject media = new JSONObject();
                media.put("microphoneEnabled", session.microphone);
                media.put("cameraEnabled", session.camera);
                grant.put("initialMedia", media);
                JSONObject state = new JSONObject();
                state.put("canvas", session.canvas);
                grant.put("mediaState", state);
                byte[] image = session.placeholder;
                if (image != null) {
                    // Its SHA-256, and where the HTTPS listener serves it.
                    JSONObject placeholder = new JSONObject();
                    placeholder.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(image)));
                    placeholder.put("url", server.tlsOrigin() + "/api/sessions/" + session.id + "/placeholder");
                    grant.put("placeholder", placeholder);
                }
            }
        }
        return ApiServer.Reply.ok(grant);
    }

    /** Native leave; in device mode the ticket is the device token, taken here too. */
    private ApiServer.Reply leave(ApiServer.Call call) {
        Session session = byTicket(call.json().getString("nativeToken"));
        ApiServer.Reply refused = refused(session);
        if (refused != null) return refused;
        session.left = true;
        return ApiServer.Reply.ok(new JSONObject());
    }

    /** A health report; 409 when its operation or health generation is older than the server's. */
    private ApiServer.Reply observe(ApiServer.Call call) {
        Session session = device(call);
        ApiServer.Reply refused = refused(session);
        if (refused != null) return refused;
        JSONObject body = call.json();
        long operation = body.getLongValue("operationGeneration"), health = body.getLongValue("nativeHealthGeneration");
        synchronized (session) {
            if (operation < session.operation) return code(409, "MEDIA_GENERATION_STALE");
            if (health < session.health) return code(409, "MEDIA_HEALTH_STALE");
            session.operation = operation;
            session.health = health;
            session.observations.add(body);
        }
        JSONObject result = new JSONObject();
        result.put("accepted", true);
        return ApiServer.Reply.ok(result);
    }

    /** A viewer's playback grant: the stream URL on the origin it was asked on, with the server's now. */
    private ApiServer.Reply playback(ApiServer.Call call) {
        Session session = sessions.get(call.params.get("id"));
        if (session == null) return code(404, "SESSION_UNKNOWN");
        if (!session.viewers.contains(String.valueOf(call.json().getString("viewerToken")))) return code(403, "VIEWER_REVOKED");
        if (session.revoked || session.left || System.currentTimeMillis() >= session.endsAt) return code(410, "SESSION_ENDED");
        String origin = (call.exchange instanceof HttpsExchange ? "https://" : "http://") + call.header("Host");
        long now = System.currentTimeMillis();
        JSONObject grant = new JSONObject();
        grant.put("sessionId", session.id);
        String stream = token().substring(0, 16);
        session.streams.add(stream);
        grant.put("url", origin + "/api/sessions/" + session.id + "/stream.m3u8?grant=" + stream);
        grant.put("now", now);
        grant.put("expiresAt", now + PLAYBACK_TTL_MS);
        grant.put("entitled", session.entitled);
        return ApiServer.Reply.ok(grant);
    }

    /** A session's live playlist, for a grant handed out while the session runs. */
    private ApiServer.Reply stream(ApiServer.Call call) {
        Session session = sessions.get(call.params.get("id"));
        if (session == null || !session.streams.contains(String.valueOf(call.query.get("grant")))) return code(403, "STREAM_REFUSED");
        if (session.revoked || session.left || System.currentTimeMillis() >= session.endsAt) return code(410, "SESSION_ENDED");
        return new ApiServer.Reply(200, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n".getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
    }

    /** A session's placeholder image, 404 when it has none. */
    private ApiServer.Reply placeholder(ApiServer.Call call) {
        Session session = sessions.get(call.params.get("id"));
        byte[] image = session == null ? null : session.placeholder;
        return image == null ? code(404, "PLACEHOLDER_UNKNOWN") : new ApiServer.Reply(200, image, "image/png");
    }

    private static ApiServer.Reply code(int status, String code) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        return ApiServer.Reply.json(status, body);
    }

    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
