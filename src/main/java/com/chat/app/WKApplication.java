package com.chat.app;

import android.app.Application;
import android.text.TextUtils;

import cn.telrenix.im.crystalgift.CrystalGiftApplication;
import com.chat.base.WKBaseApplication;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.uikit.WKUIKitApplication;
import com.chat.base.msgitem.WKContentType;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.msgitem.WKSystemProvider;
import com.chat.base.config.WKNetworkPool;
import com.chat.base.endpoint.EndpointManager;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;

import cn.telrenix.im.livekit.GGVideoApplication;

/** The app's start: creates and initialises the base layer and the modules. */
public class WKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WKBaseApplication.getInstance().init(this);
        // 强制下线：仅当给出的 token 仍是当前会话时结束该会话（IM 随会话监听断开）
        EndpointManager.getInstance().setMethod("wk_force_logout", token -> {
            WKConfig config = WKConfig.getInstance();
            if (TextUtils.isEmpty(config.getToken()) || !config.getToken().equals(token)) return null;
            config.setLoggingOut(true);
            config.clearInfo();
            return null;
        });
        initIM();
        WKUIKitApplication.getInstance().init(this);
        CrystalGiftApplication.getInstance().init(this);
        // Tip rows, and the generic row of server notices (ChatAdapter falls back to it).
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(WKContentType.WK_TIP, new WKSystemProvider(WKContentType.WK_TIP));
        WKMsgItemViewManager.getInstance().addChatItemViewProvider(WKContentType.SYSTEM_MIN, new WKSystemProvider(WKContentType.SYSTEM_MIN));
        GGVideoApplication.getInstance().init(this);
    }

    /**
     * The IM SDK: its server's address (the route the pool selects; the built-in address when the
     * pool is off), and a connection for each signed-in session. The route pool starts with the
     * app's first connection (here, or the first API request through OkHttpUtils), so that a run
     * that connects nowhere probes nothing.
     */
    private void initIM() {
        WKIM.getInstance().getConnectionManager().addOnGetIpAndPortListener(callback -> {
            WKNetworkPool.get().initialize(this, true);
            String address = WKApiConfig.standIn("im", "im.service.example:5100");
            int colon = address.lastIndexOf(':');
            WKNetworkPool.get().selectIM(WKIMApplication.getInstance().uid, address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1)), node -> {
                        if (node != null) callback.onGetSocketIpAndPort(node.imEndpoint(), node.port);
                    });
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
            WKCommonModel.getInstance().getAppConfig();
        };
        WKConfig.getInstance().addBusinessSessionListener(session);
        session.run();
    }
}
