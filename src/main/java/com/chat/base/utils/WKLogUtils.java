package com.chat.base.utils;

import android.util.Log;

/** The app's log, under the tag "wkLog" unless one is given. */
public class WKLogUtils {
    private static final String TAG = "wkLog";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
