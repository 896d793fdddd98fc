/*
 * Stand-in for the short-drama service's two answers the app reads (test scope only): the entry
 * visibility API and the feature manifest. Both follow the service's own state, which tests may
 * change: whether the service is on, its revision and the extra media origins it names.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ShortDramaRoutes {
    /** The entry the service publishes (the app's ShortDramaTrust.ENTRY). */
    public static final String ENTRY = "https://api.drama-service.example/shortdrama/";
    public static volatile boolean enabled = true;
    public static volatile int revision = 1;
    public static final List<String> mediaOrigins = new CopyOnWriteArrayList<>();

    private ShortDramaRoutes() {
    }

    public static void install(ApiServer api) {
        // Echoes the asking client; the entry is offered only while the service is on.
        api.route("GET", "/shortdrama/api/rongyanentry/visibility", false, call -> {
            String platform = call.query.get("platform");
            if (platform == null || call.query.get("version") == null || call.query.get("build") == null) {
                JSONObject error = new JSONObject();
                error.put("code", 0);
                error.put("msg", "platform, version and build required");
                return ApiServer.Reply.json(400, error);
            }
            JSONObject client = new JSONObject();
            client.put("platform", platform);
            client.put("version", call.query.get("version"));
            client.put("build", call.query.get("build"));
            JSONObject data = new JSONObject();
            data.put("enabled", enabled);
            data.put("entry_url", ENTRY);
            data.put("revision", revision);
            data.put("client", client);
            JSONObject body = new JSONObject();
            body.put("code", 1);
            body.put("data", data);
            return ApiServer.Reply.ok(body);
        });
        api.route("GET", "/shortdrama/config.json", false, call -> {
            JSONObject body = new JSONObject();
            body.put("shortdrama_enabled", enabled);
            body.put("shortdrama_url", ENTRY);
            body.put("media_origins", new JSONArray(mediaOrigins));
            return ApiServer.Reply.ok(body);
        });
    }
}
