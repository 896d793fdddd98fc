package com.chat.uikit;

import android.content.Context;
import android.content.Intent;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.webview.RongYanShortDramaLinks;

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

    /**
     * Registers the UI kit's endpoints. Opening a shared short-drama link stores its canonical
     * form for the short-drama tab and brings the main screen up on that tab; a link that is not
     * a short-drama episode gives false.
     */
    public void init(Context context) {
        Context app = context.getApplicationContext();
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
    }
}
