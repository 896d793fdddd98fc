/*
 * Keeps one process-wide instance, created lazily by the holder-class idiom, that reads the wall
 * clock as epoch milliseconds or as whole seconds truncated by integer division.
 */
package com.lorvevan.wukongim.utils;

public class DateUtils {
    private DateUtils() {
    }

    private static class DateUtilsBinder {
        private static final DateUtils UTILS = new DateUtils();
    }

    public static DateUtils getInstance() {
        return DateUtilsBinder.UTILS;
    }

    public long getCurrentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public long getCurrentMills() {
        return System.currentTimeMillis();
    }
}
