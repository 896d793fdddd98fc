package com.chat.base.common;

import java.net.URI;
import java.util.Locale;

/** Failover bookkeeping of the Dream H5 entry: origins are compared in one canonical form. */
public final class DreamH5FailoverState {
    private DreamH5FailoverState() {
    }

    /**
     * "scheme://host[:port]" in lower case, the default port of the scheme left out, so
     * "HTTPS://Node.Example:443/a?b" and "https://node.example" are the same origin; "" when the
     * url has no scheme or host.
     */
    public static String origin(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null) return "";
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            boolean standard = port < 0 || port == 443 && scheme.equals("https") || port == 80 && scheme.equals("http");
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (standard ? "" : ":" + port);
        } catch (Exception invalid) {
            return "";
        }
    }
}
