package com.chat.base.net;

import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;

/** Request rules for media preview and avatar delivery through a CDN. */
public final class MediaCdnPolicy {
    public static final String CAPABILITY = "X-Zhonghe-Media-CDN";
    public static final String COHORT = "X-Zhonghe-Media-Cohort";
    public static final String FALLBACK = "X-Zhonghe-Media-Fallback";

    private static final String[] READ_HEADERS = {
            "Range", "If-Range", "If-None-Match", "If-Modified-Since", "Accept"
    };

    private MediaCdnPolicy() { }

    public static boolean apiOrigin(HttpUrl url) {
        return url.isHttps() && url.port() == 443
                && "api.service.example".equals(url.host())
                && url.username().isEmpty() && url.password().isEmpty();
    }

    /** Media preview and avatar GET requests on the API origin. */
    public static boolean negotiated(Request request) {
        if (!"GET".equals(request.method()) || !apiOrigin(request.url())) return false;
        String path = request.url().encodedPath();
        return path.startsWith("/v1/file/preview/")
                || path.matches("/v1/(users|groups)/[^/]+/avatar");
    }

    /** Legacy profile-cover GET requests on the API origin. */
    public static boolean legacyCover(Request request) {
        return "GET".equals(request.method()) && apiOrigin(request.url())
                && request.url().encodedPath()
                .matches("/v1/users/[^/]+/profile_cover");
    }

    private static boolean authorizedCdnHost(String host) {
        // No CDN host is currently trusted.
        return false;
    }

    /**
     * Accepts only trusted HTTPS hosts on port 443 without credentials, fragment
     * or path traversal, and with revision-only query parameters.
     */
    public static boolean allowedCdn(HttpUrl url) {
        if (url == null || !url.isHttps() || url.port() != 443
                || !authorizedCdnHost(url.host())
                || !url.username().isEmpty() || !url.password().isEmpty()
                || url.fragment() != null) return false;
        for (String name : url.queryParameterNames()) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.equals("v") && !lower.equals("revision")
                    && !lower.equals("version") && !lower.equals("t")) return false;
        }
        for (String segment : url.pathSegments()) {
            if (segment.equals(".") || segment.equals("..")
                    || segment.indexOf('\\') >= 0 || segment.indexOf('/') >= 0
                    || segment.indexOf('\u0000') >= 0) return false;
        }
        return true;
    }

    public static Request advertise(Request request, String cohort) {
        return negotiated(request)
                && !"1".equals(request.header(FALLBACK))
                && cohort != null
                && cohort.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                ? request.newBuilder()
                .header(CAPABILITY, "1").header(COHORT, cohort).build() : request;
    }

    public static Request cdn(Request origin, HttpUrl url) {
        if (!allowedCdn(url)) throw new IllegalArgumentException("untrusted media CDN destination");
        Request.Builder builder = new Request.Builder().url(url).get();
        for (String header : READ_HEADERS) {
            for (String value : origin.headers(header)) builder.addHeader(header, value);
        }
        return builder.build();
    }

    public static Request fallback(Request negotiated) {
        return negotiated.newBuilder()
                .removeHeader(CAPABILITY)
                .removeHeader(COHORT)
                .header(FALLBACK, "1")
                .build();
    }

    /** Strips account credentials and media CDN markers from a read leaving the API origin. */
    public static Request externalRead(Request request) {
        return request.newBuilder()
                .removeHeader("token")
                .removeHeader("uid")
                .removeHeader("Cookie")
                .removeHeader("Authorization")
                .removeHeader(CAPABILITY)
                .removeHeader(COHORT)
                .removeHeader(FALLBACK)
                .build();
    }

    public static boolean redirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }
}
