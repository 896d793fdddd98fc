package com.chat.base.config;

/**
 * Where the API lives. The JVM property {@code wk.api.origin} (for example
 * {@code http://127.0.0.1:8090}) is the one setting that points the app at a local stand-in;
 * without it the code's own host is used.
 */
public class WKApiConfig {

    public static final String ORIGIN = origin();
    /** Retrofit's base address; it ends in "/". */
    public static final String baseUrl = ORIGIN + "/v1/";

    private static String origin() {
        String setting = System.getProperty("wk.api.origin");
        return setting == null || setting.isEmpty() ? "https://api.service.example" : setting;
    }

    public static String getAvatarUrl(String uid) {
        return baseUrl + "users/" + uid + "/avatar";
    }
}
