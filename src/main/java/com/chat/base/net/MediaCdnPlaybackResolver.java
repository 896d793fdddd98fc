package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKSharedPreferencesUtil;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Chooses where a video plays from. A media preview on the API origin is asked for once, with the
 * media-CDN capability and this install's cohort (MediaCdnPolicy.advertise) and without following
 * redirects: a redirect to an address MediaCdnPolicy.allowedCdn accepts is the answer (cdn true);
 * any other reply, or a failure, answers the original URL. Any other URL is answered at once with
 * itself and no call (null). The answer comes on OkHttp's thread; a cancelled call answers nothing.
 */
public final class MediaCdnPlaybackResolver {
    private static final String COHORT_KEY = "wk_media_cdn_cohort";

    public static final class Result {
        public final String url;
        public final boolean cdn;

        Result(String url, boolean cdn) {
            this.url = url;
            this.cdn = cdn;
        }
    }

    private MediaCdnPlaybackResolver() {
    }

    public static Call resolve(String url, Consumer<Result> callback) {
        HttpUrl origin = url == null ? null : HttpUrl.parse(url);
        Request request = origin == null ? null : new Request.Builder().url(origin).header("Range", "bytes=0-0").build();
        if (request == null || !MediaCdnPolicy.negotiated(request)) {
            callback.accept(new Result(url, false));
            return null;
        }
        Request advertised = MediaCdnPolicy.advertise(request, cohort());
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .followRedirects(false).followSslRedirects(false).build()
                .newCall(advertised.newBuilder().url(WKApiConfig.route(url)).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) callback.accept(new Result(url, false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                String location = MediaCdnPolicy.redirect(response.code()) ? response.header("Location") : null;
                HttpUrl cdn = location == null ? null : origin.resolve(location);
                if (call.isCanceled()) return;
                callback.accept(MediaCdnPolicy.allowedCdn(cdn) ? new Result(cdn.toString(), true) : new Result(url, false));
            }
        });
        return call;
    }

    /** This install's media cohort: a random UUID, made once and kept. */
    private static synchronized String cohort() {
        String cohort = WKSharedPreferencesUtil.getInstance().getSP(COHORT_KEY);
        if (TextUtils.isEmpty(cohort)) {
            cohort = UUID.randomUUID().toString();
            WKSharedPreferencesUtil.getInstance().putSP(COHORT_KEY, cohort);
        }
        return cohort;
    }
}
