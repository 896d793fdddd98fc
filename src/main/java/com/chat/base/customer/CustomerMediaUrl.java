package com.chat.base.customer;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes this application's managed file URLs. */
public final class CustomerMediaUrl {
    public static final String HOST = "media.example";
    /**
     * Accepts an optional leading slash and an optional "api/" before the file path.
     */
    private static final Pattern FILE = Pattern.compile("^/?(?:api/)?v1/chat/files/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$");

    private static URI owned(String value) {
        try {
            if (value == null || value.isEmpty()) return null;
            URI uri = new URI(value);
            // Rejects user info, and rejects an authority that did not parse into a host.
            if (uri.getRawUserInfo() != null || (uri.getRawAuthority() != null && uri.getHost() == null)) return null;
            if (uri.isAbsolute()) {
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) return null;
                String host = uri.getHost();
                if (!HOST.equalsIgnoreCase(host) && !"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host)) return null;
            } else if (uri.getRawAuthority() != null) return null;
            if (!FILE.matcher(uri.getRawPath()).matches()) return null;
            return uri;
        } catch (Exception ignored) { return null; }
    }

    public static String normalize(String value) {
        URI uri = owned(value);
        if (uri == null) return value;
        return "https://" + HOST + "/api/v1/chat/files/" + fileId(value)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    public static String fileId(String value) { URI uri = owned(value); if (uri == null) return ""; Matcher matcher = FILE.matcher(uri.getRawPath()); return matcher.matches() ? matcher.group(1) : ""; }

    public static String resourceHost(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // IPv6 bracketed hosts and hosts longer than 100 characters yield an empty string.
            if (uri.getRawUserInfo() != null || host == null || !host.matches("[A-Za-z0-9.-]{1,100}")) return "";
            return host.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) { return ""; }
    }
}
