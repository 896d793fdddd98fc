/*
 * Opens the gift composer only for response status 200, and replaces null, empty or blank failure
 * text with a fixed fallback message.
 */
package com.chat.uikit.chat.manager;

public final class CrystalGiftEntryPolicy {
    private static final String CONFIGURATION_FALLBACK = "金豆赠送尚未完成服务配置，请稍后再试";

    private CrystalGiftEntryPolicy() {}

    public static boolean shouldOpenComposer(int responseStatus) {
        return responseStatus == 200;
    }

    public static String failureMessage(String message) {
        return message == null || message.trim().isEmpty() ? CONFIGURATION_FALLBACK : message;
    }
}
