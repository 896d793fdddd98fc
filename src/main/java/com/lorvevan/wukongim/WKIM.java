package com.lorvevan.wukongim;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvevan.wukongim.manager.ChannelManager;
import com.lorvevan.wukongim.manager.CMDManager;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.MsgManager;

/** The IM SDK's entry: the session to log in with and the managers. */
public class WKIM {
    private WKIM() {
    }

    private static class WKIMBinder {
        private static final WKIM IM = new WKIM();
    }

    public static WKIM getInstance() {
        return WKIMBinder.IM;
    }

    /** Sets the session that the next connection logs in with. */
    public void init(Context context, String uid, String token) {
        WKIMApplication application = WKIMApplication.getInstance();
        application.setContext(context);
        application.uid = uid == null ? "" : uid;
        application.token = token == null ? "" : token;
    }

    public CMDManager getCMDManager() {
        return CMDManager.getInstance();
    }

    public MsgManager getMsgManager() {
        return MsgManager.getInstance();
    }

    public ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    public ChannelManager getChannelManager() {
        return ChannelManager.getInstance();
    }

    /** The SDK's listeners run on the main thread. */
    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
