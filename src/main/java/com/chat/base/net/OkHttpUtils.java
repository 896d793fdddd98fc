package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.NetworkDirectory;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKNetworkPool;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared OkHttp client. Its interceptors add the signed-in session's `uid` and `token`
 * headers to requests for the API host (unless the request carries a token of its own), log
 * each exchange through {@link LogInterceptor} and send the requests for the API hosts that
 * {@link WKNetworkPool} manages out on the route it selects. Ending a session cancels the calls
 * still running on its routes.
 */
public class OkHttpUtils {

    private final OkHttpClient okHttpClient;

    private OkHttpUtils() {
        // The route pool starts with the app's first API client (or its first IM address request).
        if (WKBaseApplication.getInstance().getContext() != null) {
            WKNetworkPool.get().initialize(WKBaseApplication.getInstance().getContext(), true);
        }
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
                .addInterceptor(OkHttpUtils::route)
                .build();
        WKConfig.getInstance().addBusinessSessionListener(() -> {
            if (WKConfig.getInstance().isLoggingOut() || TextUtils.isEmpty(WKConfig.getInstance().getToken())) {
                WKNetworkPool.get().cancelCalls();
            }
        });
    }

    /**
     * Runs a request for a managed API host on the selected route's origin and client. A route
     * that fails to answer is cooled down and another one taken, up to the directory's switch
     * limit. Requests to the API stand-in count as requests to the code's API origin.
     */
    private static Response route(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        if (url.startsWith(WKApiConfig.ORIGIN + "/")) url = WKApiConfig.API_ORIGIN + url.substring(WKApiConfig.ORIGIN.length());
        HttpUrl target = HttpUrl.get(url);
        WKNetworkPool pool = WKNetworkPool.get();
        if (!pool.manages(target)) return chain.proceed(request);
        Set<String> failed = new HashSet<>();
        for (int attempt = 0; ; attempt++) {
            NetworkDirectory.Node node = pool.select(false, failed);
            HttpUrl origin = HttpUrl.get(node.origin);
            Call call = pool.client(node).newCall(request.newBuilder().url(target.newBuilder()
                    .scheme(origin.scheme()).host(origin.host()).port(origin.port()).build()).build());
            pool.track(call);
            try {
                return call.execute();
            } catch (IOException e) {
                if (call.isCanceled()) throw e;
                pool.failed(node);
                if (attempt >= pool.directory().maxSwitches) throw e;
                failed.add(node.key());
            } finally {
                pool.untrack(call);
            }
        }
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
