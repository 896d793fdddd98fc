/*
 * OkHttp interceptor that times each call, builds a readable record of request and response with
 * credential headers masked, and writes it to the debug log only when WKBinder.debugHttp is set.
 * Text response bodies (JSON, text, XML, or no type) are peeked, at most 64 KiB, for the log and for
 * Verification105Diagnostics; the response itself passes on untouched, so images, files and video
 * keep their bytes and stream. Multipart and one-shot request bodies are never read.
 */
package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.config.WKBinder;
import com.chat.base.utils.Verification105Diagnostics;
import com.chat.base.utils.WKLogUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // 跳过日志上传请求
        if (request.url().encodedPath().endsWith("/common/log/upload")) {
            return chain.proceed(request);
        }

        // 安全获取请求体
        String requestBody = "";
        RequestBody body = request.body();
        if (body != null && !isMultipartRequest(body)) {
            requestBody = getRequestBodyString(body);
        }

        // The duration covers only chain.proceed, in milliseconds via division by 1,000,000.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            throw e; // 抛出异常
        }
        long tookMs = (System.nanoTime() - startNs) / 1000000;

        // 构建完整的HTTP会话记录
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("\n================ HTTP  开始 ================\n");

        // 请求部分
        logMessage.append("[Request]\n");
        logMessage.append(String.format("URL: %s\n", request.url()));
        logMessage.append(String.format("Method: %s\n", request.method()));
        logMessage.append("Headers:\n").append(headersForLog(request.headers())).append("\n");

        if (!TextUtils.isEmpty(requestBody)) {
            logMessage.append("Request Body:\n")
                    .append(formatJson(requestBody)).append("\n");
        }

        // Response部分
        logMessage.append( "[Response]\n");
        logMessage.append(String.format("Status: %s %s", response.code(), response.message()))
                .append(String.format(Locale.getDefault(), "  Duration: %d ms", tookMs)).append("\n");
        // 安全获取Header
        String contentType = null;
        if (response != null) {
            contentType = response.header("Content-Type");
        }
        if (!TextUtils.isEmpty(contentType)) {
            logMessage.append("Content-Type: ").append(contentType).append("\n");
        }
        // 安全获取响应体：只窥视文本正文（有上限），不消费原正文
        String responseBody = "";
        if (response != null && isText(response.body().contentType())) {
            responseBody = response.peekBody(MAX_PEEK_BYTES).string();
        }
        // Diagnostics run for every response, whether or not debug logging is on.
        Verification105Diagnostics.response(responseBody, response.code());


        if (!TextUtils.isEmpty(responseBody)) {
            logMessage.append("Response Body:\n");
            // Successful bodies are pretty-printed; failed ones are logged raw after a prefix.
            if (response.isSuccessful()) {
                logMessage.append(formatJson(responseBody)).append("\n");
            }else{
                logMessage.append("请求失败: ").append(responseBody).append("\n");
            }
        }

        logMessage.append("================ HTTP  结束 =================\n");

        // 使用自定义日志工具输出
        if(WKBinder.debugHttp){
            WKLogUtils.d("wkHttpLog",logMessage.toString());
        }

        return response;
    }

    private static final long MAX_PEEK_BYTES = 64 * 1024;

    private static boolean isText(MediaType type) {
        return type == null || "text".equals(type.type()) || type.subtype().contains("json") || type.subtype().contains("xml");
    }

    // 日志中隐藏凭证类请求头的值
    private String headersForLog(Headers headers) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            // Names are matched case-insensitively, so "authorization" or "COOKIE" are masked too.
            boolean secret = name.equalsIgnoreCase("token") || name.equalsIgnoreCase("Authorization")
                    || name.equalsIgnoreCase("Cookie");
            out.append(name).append(": ").append(secret ? "██" : headers.value(i)).append("\n");
        }
        return out.toString();
    }

    private boolean isMultipartRequest(RequestBody body) {
        MediaType type = body.contentType();
        // Matches anywhere in the full type string, e.g. "multipart/form-data; boundary=x".
        return type != null && type.toString().contains("multipart");
    }

    private String getRequestBodyString(RequestBody body) {
        // Writing a one-shot body into the buffer would consume it before the real request is
        // sent.
        if (body == null || body.isOneShot() || isMultipartRequest(body)) {
            return "";
        }

        final Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            MediaType contentType = body.contentType();
            // For "application/json; charset=utf-8" the body is decoded as UTF-8; with no charset
            // or no content type the platform default is used.
            return buffer.readString(contentType != null
                    ?
                            contentType.charset(Charset.defaultCharset()):
                    Charset.defaultCharset());
        } catch (Exception e) {
            WKLogUtils.e("读取请求体失败: " + e.getMessage());
            // A read failure only leaves the body out of the log; the request still proceeds.
            return "";
        } finally {
            Util.closeQuietly(buffer);
        }
    }

    private String formatJson(String json) {
        if (TextUtils.isEmpty(json)) return "";

        String trimmed = json.trim();
        try {
            // Only text that begins and ends with matching brackets after trimming is parsed, e.g.
            // " {\"a\":1} " becomes the object indented by 2. Text that fails to parse is returned
            // with a prefix, and any other text is returned unchanged.
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.toString(2); // 使用缩进格式化
            }

            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                JSONArray jsonArray = new JSONArray(json);
                return jsonArray.toString(2);
            }
        } catch (JSONException e) {
            return "JSON格式化失败: " + json;
        }
        return json;
    }
}
