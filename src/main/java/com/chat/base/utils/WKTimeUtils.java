/*
 * Reads server time values in several forms and renders them with a caller-supplied pattern in the
 * device locale. It is a lazily created singleton, and its methods keep no state.
 */
package com.chat.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WKTimeUtils {

    private WKTimeUtils() {
    }

    private static class TimeUtilsBinder {
        private static final WKTimeUtils UTILS = new WKTimeUtils();
    }

    public static WKTimeUtils getInstance() {
        return TimeUtilsBinder.UTILS;
    }

    public long getCurrentMills() {
        return System.currentTimeMillis();
    }

    /**
     * Reformats a server time: epoch seconds or milliseconds, "yyyy-MM-dd HH:mm:ss" or
     * "yyyy-MM-ddTHH:mm:ss". Text in no known form comes back unchanged; null gives "".
     */
    public String getTimeWithFormat(String time, String pattern) {
        if (time == null) return "";
        String value = time.trim();
        Date date = null;
        // Digit strings of 9 to 13 characters are treated as epoch values. Up to 10 digits are
        // seconds, so "1700000000" becomes 1700000000000 ms; 11 to 13 digits are already
        // milliseconds.
        if (value.matches("\\d{9,13}")) {
            long number = Long.parseLong(value);
            date = new Date(value.length() > 10 ? number : number * 1000);
        } else {
            for (String form : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"}) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(form, Locale.ROOT);
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over, so the next form is tried.
                    format.setLenient(false);
                    // parse reads from the start and can ignore trailing text, so a value with
                    // extra characters after the seconds may still match.
                    date = format.parse(value);
                    break;
                } catch (ParseException ignored) {
                }
            }
        }
        // Unparsed input comes back as the original, untrimmed string.
        return date == null ? time : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
