package com.chat.base.config;

/** Debug switches. */
public class WKBinder {
    /** Logs every HTTP exchange (LogInterceptor). */
    public static boolean debugHttp = false;
}
