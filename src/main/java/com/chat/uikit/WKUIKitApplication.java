package com.chat.uikit;

import android.content.Context;
import android.content.Intent;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.webview.RongYanShortDramaLinks;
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

    /**
     * Registers the UI kit's endpoints: the notifications' small icon, cancelling a call's
     * notification, and opening a shared short-drama link, which stores its canonical form for
     * the short-drama tab and brings the main screen up on that tab (a link that is not a
     * short-drama episode gives false).
     */
    public void init(Context context) {
        Context app = context.getApplicationContext();
        this.context = app;
        EndpointManager.getInstance().setMethod("get_logo_resource_int", object -> R.drawable.ic_app_logo);
        EndpointManager.getInstance().setMethod("cancel_rtc_notification", object -> {
            PushNotificationHelper.cancelCall(app, object instanceof String ? (String) object : null);
            return null;
        });
        EndpointManager.getInstance().setMethod(RongYanShortDramaLinks.OPEN_ENDPOINT, object -> {
            String link = RongYanShortDramaLinks.canonical(
                    RongYanShortDramaLinks.destination(object instanceof String ? (String) object : null));
            if (link == null) return false;
            WKSharedPreferencesUtil.getInstance().putSP(RongYanShortDramaLinks.PENDING_KEY, link);
            app.startActivity(new Intent(app, TabActivity.class).putExtra(TabActivity.OPEN_SHORT_DRAMA, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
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
