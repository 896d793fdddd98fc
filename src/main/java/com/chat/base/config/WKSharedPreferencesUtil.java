/*
 * Reads and writes strings in the private preferences file wk_sp, fetching it from the application
 * context on every call, so the application instance must exist before first use. Writes are
 * applied asynchronously, yet later reads in this process see them at once.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;

/** The app's key-value store: one SharedPreferences file; an unset key reads as "". */
public class WKSharedPreferencesUtil {

    private WKSharedPreferencesUtil() {
    }

    private static class SharedPreferencesUtilBinder {
        private static final WKSharedPreferencesUtil UTIL = new WKSharedPreferencesUtil();
    }

    public static WKSharedPreferencesUtil getInstance() {
        return SharedPreferencesUtilBinder.UTIL;
    }

    private SharedPreferences preferences() {
        return WKBaseApplication.getInstance().getContext().getSharedPreferences("wk_sp", Context.MODE_PRIVATE);
    }

    public String getSP(String key) {
        return preferences().getString(key, "");
    }

    public void putSP(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
