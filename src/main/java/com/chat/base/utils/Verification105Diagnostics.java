/*
 * Records a diagnostic event when a toast text or an HTTP JSON body shows verification failure
 * 105, limits how often this happens, stores the event on disk under the current user and uploads
 * it with the current session. toast and response filter their input through
 * Verification105Policy, then call record. record builds a JSON event and hands it to one
 * background thread, which adds it to Verification105Queue and flushes. flushNow uploads the
 * current user's entries one by one and deletes each only after an accepted acknowledgement.
 * flushPending runs the same flush on demand.
 */
package com.chat.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;
import com.chat.base.net.entity.CommonResponse;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * 验证失败 105 诊断：限频记录、本地排队，并使用当前登录令牌上传。
 */
public final class Verification105Diagnostics extends WKBaseModel {
    /**
     * A single thread runs every queue write and upload in turn, so adds and flushes never
     * overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final long RATE_WINDOW_MS = 10 * 60 * 1000L;
    private static final int MAX_ATTEMPTS = 3;
    private static long lastAttempt;
    private static int attempts;

    private Verification105Diagnostics() {
    }

    public static void toast(String message) {
        if (!Verification105Policy.matches(message)) return;
        record("toast_text_match", 0);
    }

    public static void response(String body, int httpStatus) {
        // Bodies over 64 KiB are skipped before any JSON parsing.
        if (body == null || body.length() > 64 * 1024) return;
        try {
            JSONObject root = new JSONObject(body);
            String code = root.optString("code", "");
            // The code is compared as a string. optString turns a numeric 105 into "105", so both
            // forms match.
            if (!"105".equals(code)
                    && !Verification105Policy.matches(root.optString("msg", ""))
                    && !Verification105Policy.matches(root.optString("message", ""))) return;
            record("105".equals(code) ? "http_structured_code_candidate" : "http_verification_text_match", httpStatus);
        } catch (Exception ignored) {
            // 非 JSON 正文直接忽略。
        }
    }

    private static synchronized void record(String component, int httpStatus) {
        long now = SystemClock.elapsedRealtime();
        // At most three events are recorded per process, and each after the first needs a
        // 10-minute gap. For example, calls at 0, 5, 11 and 25 minutes record at 0, 11 and 25, and
        // every later call is dropped. The count rises even if the steps below fail.
        if (attempts >= MAX_ATTEMPTS || attempts > 0 && now - lastAttempt < RATE_WINDOW_MS) return;
        lastAttempt = now;
        attempts++;
        try {
            Context context = WKBaseApplication.getInstance().getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            com.alibaba.fastjson.JSONObject event = new com.alibaba.fastjson.JSONObject();
            event.put("schema", "verification105_v1");
            event.put("timestamp_ms", System.currentTimeMillis());
            event.put("version_name", packageInfo.versionName);
            event.put("version_code", packageInfo.versionCode);
            event.put("component", component);
            event.put("http_status", httpStatus);
            event.put("error_code", 105);
            String uid = WKConfig.getInstance().getUid();
            // A missing uid gives an empty owner, which the queue refuses (and deletes as invalid
            // if one is already stored), so no entry is kept that no user could upload.
            String safeUid = uid == null ? "" : uid;
            // The uid and payload are captured here, so a later session change cannot alter an
            // event that was already built.
            String payload = event.toJSONString();
            WORKER.execute(() -> {
                try {
                    queue().add(safeUid, payload);
                    flushNow();
                } catch (Exception ignored) {
                    // 诊断失败不影响调用方。
                }
            });
        } catch (Exception ignored) {
            // 绝不为诊断而崩溃。
        }
    }

    private static Verification105Queue queue() {
        return new Verification105Queue(new java.io.File(WKBaseApplication.getInstance().getContext().getFilesDir(), "verification105"));
    }

    public static void flushPending() {
        WORKER.execute(Verification105Diagnostics::flushNow);
    }

    private static void flushNow() {
        try {
            String uid = WKConfig.getInstance().getUid();
            String token = WKConfig.getInstance().getToken();
            // 会话缺失或切换时保留带 owner 的条目；只有同一 token 下服务端 ACK 后才删除。
            if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) return;
            Verification105Queue queue = queue();
            for (java.io.File file : queue.pending(uid)) {
                // The session is re-checked before each entry. A change of user or token mid-flush
                // stops the loop and leaves the remaining entries for that user.
                if (!uid.equals(WKConfig.getInstance().getUid()) || !token.equals(WKConfig.getInstance().getToken())) return;
                String payload = queue.payload(file, uid);
                // Entries that are unreadable or belong to another owner give null and are
                // skipped.
                if (payload == null) continue;
                Response<CommonResponse> response = WKCommonModel.getInstance().uploadVerification105Log(uid, token, payload);
                // The loop stops at the first response that is not accepted. The entry stays on
                // disk and is retried on the next flush.
                if (response.body() == null
                        || !Verification105Policy.acceptsAck(response.code(), response.body().status)) return;
                queue.ack(file, uid);
            }
        } catch (Exception ignored) {
            // 保持本地可重试状态，不崩溃。
        }
    }
}
