/*
 * Keeps one lazily created instance that forwards error and info messages to Android's Log,
 * passing each message through String.valueOf so a null message is logged as the text "null".
 */
package com.lorvevan.wukongim.utils;

import android.util.Log;

public class WKLoggerUtils {
    private WKLoggerUtils() {
    }

    private static class LoggerBinder {
        private static final WKLoggerUtils LOGGER = new WKLoggerUtils();
    }

    public static WKLoggerUtils getInstance() {
        return LoggerBinder.LOGGER;
    }

    public void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
