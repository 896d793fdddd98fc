/*
 * Records client diagnostic events and uploads them for the signed-in user. Each event is built as
 * JSON on the caller's thread, keeping only filtered strings and clamped numbers. A single-thread
 * IO executor appends it under the session's uid to an on-disk CustomerLogQueue. Flushes are
 * scheduled on the main thread and, once login state checks out, go through CustomerLogDelivery.
 * The upload runs on the main thread and its result is handed back to the IO thread.
 * flushScheduled is only touched on the main thread; queue and delivery are only touched by IO
 * tasks.
 */
package com.chat.base.customer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Queues sanitized client diagnostics events and uploads them for the signed-in user. */
public final class CustomerDiagnostics {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker and a 128-slot queue. Tasks offered while the queue is full are silently
     * discarded.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.DiscardPolicy());
    private static CustomerLogQueue queue; private static CustomerLogDelivery delivery; private static boolean flushScheduled; private static long retryDelay = 30_000L;

    public static final class Session {
        public final String trace = UUID.randomUUID().toString(); public final long started = SystemClock.elapsedRealtime();
        /**
         * The owner uid, version and build are fixed when the session is created, so later events
         * keep that owner even after the account changes.
         */
        private final String owner = WKConfig.getInstance().getUid(); private final String version = safe(WKBaseApplication.getInstance().versionName);
        private final long build = buildNumber();
        public void event(String name, String messageId, String fileId, long elapsedMs, int errorCode, int attempt, boolean visible, String surface) {
            event(name, messageId, fileId, elapsedMs, errorCode, attempt, visible, surface, "", "", "");
        }
        /** Records one event; the route fields are only kept for the WebView surface. */
        public void event(String name, String messageId, String fileId, long elapsedMs, int errorCode, int attempt, boolean visible, String surface, String resourceHost, String routeCategory, String webviewVersion) {
            // Without a signed-in uid the event is dropped before anything is built.
            if (owner == null || owner.isEmpty()) return;
            JSONObject item = new JSONObject(); item.put("event_id", UUID.randomUUID().toString()); item.put("trace_id", trace);
            item.put("name", safe(name)); item.put("client", "android"); item.put("version", version); item.put("build", build);
            item.put("os_version", Build.VERSION.SDK_INT);
            item.put("at", System.currentTimeMillis()); item.put("message_id", safe(messageId)); item.put("file_id", safe(fileId));
            // Clamped to 0 through one day in milliseconds. For example, -5 becomes 0 and
            // 90,000,000 becomes 86,400,000.
            item.put("elapsed_ms", Math.max(0, Math.min(elapsedMs, 86_400_000L))); item.put("error_code", errorCode);
            item.put("attempt", Math.max(0, Math.min(attempt, 10_000))); item.put("visible", Boolean.valueOf(visible)); item.put("surface", safe(surface));
            // Route fields are attached only when surface is exactly "webview".
            if ("webview".equals(surface)) { item.put("resource_host", safe(resourceHost)); item.put("route_category", safe(routeCategory)); item.put("webview_version", safe(webviewVersion)); }
            String json = item.toJSONString();
            // New events are dropped once 100 tasks are waiting, which is below the queue capacity
            // of 128.
            if (IO.getQueue().size() >= 100) return;
            // Storage errors are ignored, and a flush is requested either way.
            IO.execute(() -> { try { store().add(owner, json); } catch (Exception ignored) { } schedule(1_500); });
        }

        public void dream(String name, String resourceHost, Map<String, Object> fields) {
            if (owner == null || owner.isEmpty() || !name.startsWith("dream_")) return;
            JSONObject item = new JSONObject(); item.put("event_id", UUID.randomUUID().toString()); item.put("trace_id", trace);
            item.put("name", safe(name)); item.put("client", "android"); item.put("version", version); item.put("build", build);
            item.put("at", System.currentTimeMillis()); item.put("resource_host", safe(resourceHost));
            // Only these keys are copied. A value of another type is skipped, and a string that
            // fails safe becomes empty.
            for (String key : new String[]{"round_id", "manifest_version", "reason", "scheme", "mode"})
                if (fields.get(key) instanceof String) item.put(key, safe((String) fields.get(key)));
            for (String key : new String[]{"node_id", "port", "attempt", "http_status", "error_code", "elapsed_ms", "success", "excluded", "success_count", "sample_count", "manifest_count", "eligible_count", "measured_count", "rejected_count", "excluded_count"})
                if (fields.get(key) instanceof Number) item.put(key, Math.max(-100_000L, Math.min(3_600_000L, ((Number) fields.get(key)).longValue())));
            String json = item.toJSONString(); if (IO.getQueue().size() >= 100) return; IO.execute(() -> { try { store().add(owner, json); } catch (Exception ignored) { } schedule(1_500); });
        }
    }

    public static boolean visible(View view) {
        // getGlobalVisibleRect returns false when the view is completely clipped, so only a view
        // with some area showing on screen counts.
        return view != null && view.isAttachedToWindow() && view.isShown() && view.getAlpha() > 0 && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect());
    }

    private static CustomerLogQueue store() {
        // Created lazily. It is only called from IO tasks, so the single worker keeps creation on
        // one thread.
        if (queue == null) queue = new CustomerLogQueue(new File(WKBaseApplication.getInstance().getContext().getFilesDir(), "customer-diagnostics"));
        return queue;
    }

    public static void start() { schedule(1_500); }
    private static void schedule(long delayMs) {
        // While a flush is pending, new requests keep the earlier delay. A 30 s retry already
        // queued therefore swallows a later 1.5 s request.
        MAIN.post(() -> { if (!flushScheduled) { flushScheduled = true; MAIN.postDelayed(FLUSH, delayMs); } });
    }

    /**
     * The flag is cleared before flushing, so the schedule calls made during flush can arm the
     * next run.
     */
    private static final Runnable FLUSH = () -> { flushScheduled = false; flush(); };

    private static void flush() {
        WKConfig config = WKConfig.getInstance(); String uid = config.getUid(), token = config.getToken(); UserInfoEntity user = config.getUserInfo();
        // If the account is logging out, or the stored user does not match uid and token, the
        // queue is left as is and checked again in 30 s.
        if (config.isLoggingOut() || uid == null || uid.isEmpty() || token == null || token.isEmpty() || user == null || !uid.equals(user.uid) || !token.equals(user.token)) {
            schedule(30_000); return;
        }
        IO.execute(() -> {
            try {
                if (delivery == null) delivery = new CustomerLogDelivery(store());
                delivery.flush(uid, token, (value, bearer, body, completion) -> MAIN.post(() -> WKCommonModel.getInstance().uploadCustomerDiagnostics(value, bearer, body, result -> IO.execute(() -> completion.complete(result)))), success -> {
                    if (success) { retryDelay = 30_000L; schedule(1_500); }
                    else { schedule(retryDelay); retryDelay = Math.min(300_000L, retryDelay * 2); }
                });
            } catch (Exception ignored) { schedule(30_000); }
        });
    }

    /**
     * Returns an empty string for null, for more than 100 characters, or for any character outside
     * letters, digits and _.:-.
     */
    private static String safe(String value) { return value == null || value.length() > 100 || !value.matches("[A-Za-z0-9_.:-]*") ? "" : value; }
    /**
     * Uses the long version code from API 28 onward and the int field before that. Any failure
     * gives 0.
     */
    private static long buildNumber() { try { Context context = WKBaseApplication.getInstance().getContext(); PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; } catch (Exception ignored) { return 0; } }
}
