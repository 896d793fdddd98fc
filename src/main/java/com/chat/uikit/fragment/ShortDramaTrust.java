/*
 * Centralises the drama URL and configuration checks: exact matches against the fixed entry, URI
 * parsing that rejects credentials, ports other than 443 and unexpected parts, and validation of
 * share links and titles. Each URI check turns a parse failure into null or false.
 */
package com.chat.uikit.fragment;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * 原生侧集中保存短剧身份、URL 边界和配置组合，避免 Bridge 各处各写一套规则。
 */
public final class ShortDramaTrust {

    public static final String ORIGIN = "https://api.drama-service.example";

    public static final String ENTRY = ORIGIN + "/shortdrama/";

    private ShortDramaTrust() {
    }

    /**
     * UniApp 底栏必须是完整 HTTPS 短剧入口。
     */
    public static boolean configured(boolean enabled, String uniUrl) {
        return enabled && ENTRY.equals(uniUrl);
    }

    /**
     * manifest 必须显式启用，且入口为完整短剧入口。
     */
    public static boolean manifestValid(Object enabled, Object entryUrl) {
        return Boolean.TRUE.equals(enabled) && ENTRY.equals(entryUrl);
    }

    /**
     * 只接受无凭证 HTTPS 站点根来源，生成小写化结果供白名单比较。
     */
    public static String canonicalOrigin(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawQuery() != null || uri.getFragment() != null
                    || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) {
                return null;
            }
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 媒体域名本身不代表 API 路径可信，API 来源仍必须留在短剧命名空间。
     */
    public static boolean allowedMedia(String value, Set<String> allowedOrigins) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getFragment() != null) {
                return false;
            }
            String origin = "https://" + uri.getHost().toLowerCase(Locale.ROOT);
            if (!allowedOrigins.contains(origin)) {
                return false;
            }
            // Other allowed origins accept any path. ORIGIN itself is limited to /shortdrama/, with no
            // encoded or dot segments, as in allowed().
            return !ORIGIN.equals(origin) || uri.getRawPath().startsWith("/shortdrama/")
                    && !uri.getRawPath().contains("%") && uri.normalize().getRawPath().equals(uri.getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 服务端字段均缺省时沿用内置值，否则按服务端配置判断。
     */
    public static boolean effective(Boolean serverEnabled, String serverUrl,
                                     boolean signedBuiltin) {
        // Only when both fields are null does the built-in flag win; enabled=true with a null URL
        // goes to configured and fails the exact entry match.
        if (absent(serverEnabled, serverUrl)) {
            return signedBuiltin;
        }
        return configured(Boolean.TRUE.equals(serverEnabled), serverUrl);
    }

    /**
     * 显式字段按同一请求原子出现；仅 enabled 会造成半配置，不能退回内置入口。
     */
    public static boolean absent(Boolean serverEnabled, String serverUrl) {
        return serverEnabled == null && serverUrl == null;
    }

    /**
     * 桥接层和原生操作只接受单一无凭证 HTTPS Origin 的 /shortdrama/ 页面。
     */
    public static boolean allowed(String value) {
        // Refusing any percent sign or backslash before parsing keeps encoded and alternate
        // separators out of the path and normalize comparison.
        if (value == null || value.contains("%") || value.contains("\\")) {
            return false;
        }
        try {
            URI uri = new URI(value);
            // The fragment is not checked here, so a shareLink result passes: its "?id=" sits
            // inside the fragment, leaving the raw query null and the path /shortdrama/.
            return "https".equals(uri.getScheme()) && "api.drama-service.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                    && uri.getRawQuery() == null && uri.getPath().startsWith("/shortdrama/")
                    && uri.normalize().getPath().equals(uri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 原生深链只提交数字身份参数。
     */
    public static String shareLink(String drama, String episode) {
        // Each id must be 1 to 18 digits with no leading zero, so "0", "007" and a 19-digit string
        // are refused, and every accepted id fits in a long.
        if (drama == null || !drama.matches("[1-9][0-9]{0,17}")
                || episode == null || !episode.matches("[1-9][0-9]{0,17}")) {
            return null;
        }
        return ENTRY + "#/pages/player/index?id=" + drama + "&episode_id=" + episode;
    }

    /**
     * 系统分享只转移可见标题，过长、含控制字符或含隐藏标记的片名一律不进入平台文案。
     */
    public static String shareTitle(String value, String hiddenMarker) {
        // (?s) lets .* cross line breaks so a control character anywhere in a multi-line title is
        // found; the length limit counts UTF-16 char units.
        if (value == null || value.length() > 120
                || value.matches("(?s).*[\\p{Cntrl}].*")
                || hiddenMarker != null && !hiddenMarker.isEmpty()
                && value.contains(hiddenMarker)) {
            return null;
        }
        return value.isEmpty() ? "融言短剧" : value;
    }
}
