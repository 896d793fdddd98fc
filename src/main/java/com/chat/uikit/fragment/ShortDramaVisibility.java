/*
 * Holds a process-wide visibility flag that only a fresh network check sets. fetch runs an HTTPS
 * request on a daemon thread, reads a size-capped JSON body, checks it with decision, and posts
 * the outcome through the given executor. That posted task writes the flag and runs the callback
 * unless the Request was cancelled. Network, size or parse errors before decision runs leave the
 * outcome false.
 */
package com.chat.uikit.fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.chat.base.config.WKApiConfig;

/**
 * 可见性是会自动消失的新鲜授权，进程重建后必须由原生重新读取。
 */
public final class ShortDramaVisibility {

    /**
     * Only the task posted by fetch writes this; it is static and never stored anywhere, so a new
     * process starts with false.
     */
    private static volatile boolean allowed;

    private ShortDramaVisibility() {
    }

    public static boolean allowed() {
        return allowed;
    }

    /**
     * 原生复核启用态、入口、客户端版本与修订范围，
     * 避免异常响应恢复已下线入口。
     */
    static boolean decision(JSONObject root, String expectedVersion, String expectedBuild) {
        JSONObject data = root.optJSONObject("data");
        // org.json stores a small integer as Integer, and Integer.equals also checks the type, so
        // a string "1" or 1.0 fails.
        if (!Integer.valueOf(1).equals(root.opt("code"))
                || data == null || !Boolean.TRUE.equals(data.opt("enabled"))
                || !ShortDramaTrust.ENTRY.equals(data.opt("entry_url"))) {
            return false;
        }
        Object revision = data.opt("revision");
        JSONObject client = data.optJSONObject("client");
        // revision must be an Integer or Long from 0 to 2147483646, so a Double such as 3.0 or a
        // value of -1 is refused; platform, version and build must match exactly.
        if (!(revision instanceof Integer || revision instanceof Long)
                || ((Number) revision).longValue() < 0 || ((Number) revision).longValue() > 2147483646L
                || client == null || !"android".equals(client.opt("platform"))
                || !expectedVersion.equals(client.opt("version"))
                || !expectedBuild.equals(client.opt("build"))) {
            return false;
        }
        return true;
    }

    /**
     * 可取消的可见性请求；取消后断开连接，并丢弃尚未投递的结果。
     */
    public static final class Request {

        private final AtomicBoolean cancelled = new AtomicBoolean();

        /**
         * The worker sets this once the connection opens and clears it in finally. A cancel that
         * lands before it is set is caught by the cancelled check after setup.
         */
        private volatile HttpsURLConnection connection;

        public void cancel() {
            cancelled.set(true);
            HttpsURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }
    }

    /**
     * 在后台线程读取可见性 manifest，结果经 executor 投递。
     */
    public static Request fetch(String expectedVersion, String expectedBuild,
                                Executor mainThread, Runnable onChanged) {
        Request request = new Request();
        Thread worker = new Thread(() -> {
            boolean next = false;
            try {
                String query = "?platform=android&version=" + URLEncoder.encode(expectedVersion, "UTF-8")
                        + "&build=" + URLEncoder.encode(expectedBuild, "UTF-8");
                HttpsURLConnection connection = (HttpsURLConnection) new URL(WKApiConfig.route(
                        ShortDramaTrust.ORIGIN + "/shortdrama/api/rongyanentry/visibility" + query
                )).openConnection();
                request.connection = connection;
                // With redirects off, a 3xx reply is not HTTP_OK, so the outcome stays false.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (request.cancelled.get()) {
                    // 已取消的请求不再投递结果
                    return;
                }
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Once the next chunk would push the body past 8192 bytes, the
                            // IOException lands in the catch and next stays false.
                            if (output.size() + read > 8192) {
                                throw new IOException("visibility response too large");
                            }
                            output.write(buffer, 0, read);
                        }
                        JSONObject root = new JSONObject(output.toString("UTF-8"));
                        next = decision(root, expectedVersion, expectedBuild);
                    }
                }
            } catch (Exception ignored) {
                // 失败时保留已得出的结果，未得出时为 false
            } finally {
                if (request.connection != null) {
                    request.connection.disconnect();
                }
                request.connection = null;
            }
            boolean allowedNow = next;
            // The cancelled flag is checked again on the executor, because cancel may arrive after
            // the worker has finished but before this task runs.
            mainThread.execute(() -> {
                if (!request.cancelled.get()) {
                    allowed = allowedNow;
                    onChanged.run();
                }
            });
        }, "rongyan-entry-visibility");
        worker.setDaemon(true);
        worker.start();
        return request;
    }
}
