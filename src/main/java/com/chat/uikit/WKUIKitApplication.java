package com.chat.uikit;

import android.content.Context;

import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.utils.PushNotificationHelper;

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
    private Context context;

    /** Registers the UI kit's endpoints: the notifications' small icon and cancelling a call's notification. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        EndpointManager.getInstance().setMethod("get_logo_resource_int", object -> R.drawable.ic_app_logo);
        EndpointManager.getInstance().setMethod("cancel_rtc_notification", object -> {
            PushNotificationHelper.cancelCall(this.context, object instanceof String ? (String) object : null);
            return null;
        });
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = Math.max(0, unreadCount);
        // The message notification's badge follows the count.
        if (context != null) PushNotificationHelper.updateMessageBadge(context, this.unreadCount);
    }
}
