/*
 * Null-or-empty checks: a null String or List counts the same as an empty one.
 */
package com.chat.base.utils;

import java.util.List;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
