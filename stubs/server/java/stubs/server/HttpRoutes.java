/*
 * Stand-in endpoints of the app's common HTTP layer (test scope only): the diagnostic log upload
 * that WKCommonModel posts to (verification-105 events, customer diagnostics), which keeps each
 * uploaded JSON body under the signed-in uid and answers {"status":200} as the ACK; and the app
 * config, answered from APP_CONFIG (empty: every feature left to its own service).
 */
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpRoutes {
    /** Uploaded log bodies by uid, in arrival order. */
    public static final Map<String, List<String>> LOGS = new ConcurrentHashMap<>();
    /** The app config that GET /v1/common/appconfig answers. */
    public static final JSONObject APP_CONFIG = new JSONObject();

    private HttpRoutes() {
    }

    static void install(ApiServer api) {
        api.route("POST", "/v1/common/log/upload", true, call -> {
            String body = call.text();
            if (!JSON.isValid(body)) return ApiServer.Reply.error(400, "invalid log");
            LOGS.computeIfAbsent(call.uid, uid -> new CopyOnWriteArrayList<>()).add(body);
            JSONObject ack = new JSONObject();
            ack.put("status", 200);
            ack.put("msg", "ok");
            return ApiServer.Reply.ok(ack);
        });
        api.route("GET", "/v1/common/appconfig", true, call -> ApiServer.Reply.ok(APP_CONFIG));
    }
}
