/*
 * Recognises player links on one fixed host and rewrites them into one fixed form. candidate
 * checks only the host and path. destination adds the scheme, port, user-info, query and fragment
 * rules and extracts two numeric ids. canonical builds the link back from those ids.
 */
package com.chat.base.webview;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RongYanShortDramaLinks {

    public static final String OPEN_ENDPOINT = "rongyan_open_shortdrama_link";

    public static final String PENDING_KEY = "rongyan_pending_shortdrama_link";

    /**
     * Each id is 1 to 18 digits with no leading zero, so it always fits in a long; for example,
     * the fragment "/pages/player/index?id=12&episode_id=3" gives {"12", "3"}.
     */
    private static final Pattern TARGET =
            Pattern.compile("/pages/player/index\\?id=([1-9][0-9]{0,17})&episode_id=([1-9][0-9]{0,17})");

    private RongYanShortDramaLinks() {
    }

    public static boolean candidate(String link) {
        try {
            URI uri = new URI(link);
            return "api.drama-service.example".equals(uri.getHost())
                    && ("/shortdrama/".equals(uri.getPath()) || "/shortdrama".equals(uri.getPath()));
        } catch (Exception error) {
            return false;
        }
    }

    public static String[] destination(String link) {
        // Any percent sign or backslash rejects the link, so the raw fragment matched below is
        // literal text.
        if (link == null || link.contains("%") || link.contains("\\")) return null;
        try {
            URI uri = new URI(link);
            if (!candidate(link) || !"https".equals(uri.getScheme())
                    || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawQuery() != null || uri.getRawFragment() == null) {
                return null;
            }
            Matcher target = TARGET.matcher(uri.getRawFragment());
            return target.matches() ? new String[]{target.group(1), target.group(2)} : null;
        } catch (Exception error) {
            return null;
        }
    }

    public static String canonical(String[] destination) {
        return destination == null ? null
                : "https://api.drama-service.example/shortdrama/#/pages/player/index?id="
                        + destination[0] + "&episode_id=" + destination[1];
    }
}
