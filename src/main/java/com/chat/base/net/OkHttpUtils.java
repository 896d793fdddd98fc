package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's shared OkHttp client. Its interceptors add the signed-in session's `uid` and `token`
 * headers to requests for the API host (unless the request carries a token of its own) and log
 * each exchange through {@link LogInterceptor}.
 */
public class OkHttpUtils {

    private final OkHttpClient okHttpClient;

    private OkHttpUtils() {
        HttpUrl api = HttpUrl.get(WKApiConfig.baseUrl);
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String uid = WKConfig.getInstance().getUid();
                    String token = WKConfig.getInstance().getToken();
                    if (request.header("token") != null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)
                            || !request.url().host().equals(api.host()) || request.url().port() != api.port()) {
                        return chain.proceed(request);
                    }
                    return chain.proceed(request.newBuilder().header("uid", uid).header("token", token).build());
                })
                .addInterceptor(new LogInterceptor())
                .build();
    }

    private static class OkHttpUtilsBinder {
        private static final OkHttpUtils UTILS = new OkHttpUtils();
    }

    public static OkHttpUtils getInstance() {
        return OkHttpUtilsBinder.UTILS;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
