/*
 * Keeps the signed-in user in one lazily created instance. The user info is read from the
 * key-value store as JSON on first use and cached in a volatile field. Each save or clear updates
 * the cache, the store and the generation under the instance lock, and the listeners run
 * afterwards, outside it. Callers compare two readings of getSessionGeneration to tell whether the
 * session changed between them. setLoggingOut tells the listeners without changing the generation.
 */
package com.chat.base.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.entity.WKAPPConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in session (uid, token, user info) and the app config. Every change of the session
 * bumps the session generation and tells the business-session listeners, on the caller's thread.
 */
public class WKConfig {

    private WKConfig() {
    }

    private static class WKConfigBinder {
        private static final WKConfig CONFIG = new WKConfig();
    }

    public static WKConfig getInstance() {
        return WKConfigBinder.CONFIG;
    }

    private static final String USER_INFO_KEY = "wk_user_info";
    private final List<Runnable> businessSessionListeners = new CopyOnWriteArrayList<>();
    private volatile UserInfoEntity userInfo;
    private volatile WKAPPConfig appConfig;
    private volatile long sessionGeneration;
    private volatile boolean loggingOut;

    public synchronized UserInfoEntity getUserInfo() {
        // A null cache with a stored "" (never written, or cleared by clearInfo) stays null, so
        // while signed out every read goes back to the store.
        if (userInfo == null) {
            String stored = WKSharedPreferencesUtil.getInstance().getSP(USER_INFO_KEY);
            if (!TextUtils.isEmpty(stored)) userInfo = JSON.parseObject(stored, UserInfoEntity.class);
        }
        return userInfo;
    }

    /** Stores a new session (sign-in or a new token) and ends any logout in progress. */
    public void saveUserInfo(UserInfoEntity info) {
        synchronized (this) {
            userInfo = info;
            WKSharedPreferencesUtil.getInstance().putSP(USER_INFO_KEY, JSON.toJSONString(info));
            loggingOut = false;
            sessionGeneration++;
        }
        // Listeners run after the lock is released, so a listener that reads or saves the session
        // does not hold up other threads waiting on this instance.
        sessionChanged();
    }

    /** Ends the session: the uid and token are cleared. */
    public void clearInfo() {
        synchronized (this) {
            userInfo = null;
            WKSharedPreferencesUtil.getInstance().putSP(USER_INFO_KEY, "");
            sessionGeneration++;
        }
        sessionChanged();
    }

    public String getUid() {
        UserInfoEntity info = getUserInfo();
        return info == null || info.uid == null ? "" : info.uid;
    }

    /** Never null: "" when signed out. */
    public String getToken() {
        UserInfoEntity info = getUserInfo();
        return info == null || info.token == null ? "" : info.token;
    }

    public long getSessionGeneration() {
        return sessionGeneration;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
        sessionChanged();
    }

    public WKAPPConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(WKAPPConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void addBusinessSessionListener(Runnable listener) {
        if (listener != null) businessSessionListeners.add(listener);
    }

    public void removeBusinessSessionListener(Runnable listener) {
        businessSessionListeners.remove(listener);
    }

    private void sessionChanged() {
        // The copy-on-write list iterates a snapshot, so a listener added or removed while this
        // loop runs takes effect from the next change.
        for (Runnable listener : businessSessionListeners) listener.run();
    }
}
