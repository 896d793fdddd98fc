package com.chat.video;

import com.chat.base.config.WKApiConfig;
import com.chat.base.net.MediaCdnPolicy;

import okhttp3.HttpUrl;

/**
 * Which remote videos may be downloaded to the album: files under /v1/file/ on the app's API origin
 * (the code's https origin, or the origin the app is set to use), without credentials in the URL
 * and without dot segments.
 */
final class VideoSavePolicy {
    private VideoSavePolicy() {
    }

    static boolean allowedRemote(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || !parsed.username().isEmpty() || !parsed.password().isEmpty()) return false;
        HttpUrl api = HttpUrl.get(WKApiConfig.baseUrl);
        boolean apiOrigin = MediaCdnPolicy.apiOrigin(parsed) || (parsed.scheme().equals(api.scheme())
                && parsed.host().equals(api.host()) && parsed.port() == api.port());
        if (!apiOrigin || !parsed.encodedPath().startsWith("/v1/file/")) return false;
        for (String segment : parsed.pathSegments()) {
            if (segment.equals(".") || segment.equals("..") || segment.isEmpty()) return false;
        }
        return true;
    }
}
