package com.chat.app;

import android.app.Application;
import android.text.TextUtils;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.uikit.WKUIKitApplication;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;

import cn.telrenix.im.livekit.GGVideoApplication;

/** The app's start: creates and initialises the base layer and the modules. */
public class WKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WKBaseApplication.getInstance().init(this);
        initIM();
        WKUIKitApplication.getInstance().init(this);
        GGVideoApplication.getInstance().init(this);
    }

    /** The IM SDK: its server's address, and a connection for each signed-in session. */
    private void initIM() {
        WKIM.getInstance().getConnectionManager().addOnGetIpAndPortListener(callback -> {
            String address = WKApiConfig.standIn("im", "im.service.example:5100");
            int colon = address.lastIndexOf(':');
            callback.onGetSocketIpAndPort(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        });
        Runnable session = () -> {
            WKConfig config = WKConfig.getInstance();
            String uid = config.getUid(), token = config.getToken();
            boolean signedIn = !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token) && !config.isLoggingOut();
            WKIMApplication im = WKIMApplication.getInstance();
            if (signedIn && im.isCanConnect && uid.equals(im.uid) && token.equals(im.token)) return;
            WKIM.getInstance().getConnectionManager().disconnect(true);
            if (!signedIn) return;
            WKIM.getInstance().init(this, uid, token);
            WKIM.getInstance().getConnectionManager().connection();
        };
        WKConfig.getInstance().addBusinessSessionListener(session);
        session.run();
    }
}
