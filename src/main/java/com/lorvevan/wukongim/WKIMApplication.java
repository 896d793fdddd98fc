package com.lorvevan.wukongim;

import android.content.Context;

/** The SDK's process-wide state: the app context, the session it logs in with, and whether it may connect. */
public class WKIMApplication {
    private WKIMApplication() {
    }

    private static class WKIMApplicationBinder {
        private static final WKIMApplication APPLICATION = new WKIMApplication();
    }

    public static WKIMApplication getInstance() {
        return WKIMApplicationBinder.APPLICATION;
    }

    /** False until connecting is asked for, and again after a logout, a kick or a refused login. */
    public volatile boolean isCanConnect;
    public volatile String uid = "";
    public volatile String token = "";
    private Context context;

    public Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }
}
