package com.chat.base.teemode;

import com.chat.base.config.WKSharedPreferencesUtil;

/** Teen mode: while on, calls are refused. Kept in the app's preferences. */
public class TeenModeManager {

    private TeenModeManager() {
    }

    private static class TeenModeManagerBinder {
        private static final TeenModeManager MANAGER = new TeenModeManager();
    }

    public static TeenModeManager getInstance() {
        return TeenModeManagerBinder.MANAGER;
    }

    private static final String KEY = "wk_teen_mode";

    public boolean isEnabled() {
        return "1".equals(WKSharedPreferencesUtil.getInstance().getSP(KEY));
    }

    public void setEnabled(boolean enabled) {
        WKSharedPreferencesUtil.getInstance().putSP(KEY, enabled ? "1" : "0");
    }
}
