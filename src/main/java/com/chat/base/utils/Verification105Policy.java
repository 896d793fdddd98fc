/*
 * Holds the shared rules: matches finds the "验证失败 105" phrase in text of at most 160 characters,
 * and acceptsAck treats a 2xx code with body status 200 as a server acknowledgement.
 */
package com.chat.base.utils;

/** 共享的验证失败 105 策略：文本必须使用有边界的完整表达式。 */
public final class Verification105Policy {
    private Verification105Policy() {
    }

    public static boolean matches(String text) {
        // 允许前后有其他文本，但 105 之后不能紧跟数字，避免误匹配更长的数字。
        return text != null
                && text.length() <= 160
                && text.matches("(?s).*验证失败[\\s:：,，-]*105(?![0-9]).*");
    }

    public static boolean acceptsAck(int httpCode, int bodyStatus) {
        return httpCode >= 200 && httpCode < 300 && bodyStatus == 200;
    }
}
