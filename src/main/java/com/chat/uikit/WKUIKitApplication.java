package com.chat.uikit;

/** The UI kit's process-wide state: the app-wide unread message count. */
public class WKUIKitApplication {

    private WKUIKitApplication() {
    }

    private static class UIKitApplicationBinder {
        private static final WKUIKitApplication APP = new WKUIKitApplication();
    }

    public static WKUIKitApplication getInstance() {
        return UIKitApplicationBinder.APP;
    }

    private volatile int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = Math.max(0, unreadCount);
    }
}
