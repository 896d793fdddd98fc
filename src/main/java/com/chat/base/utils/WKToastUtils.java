/*
 * Shows toasts from any thread by posting them to a main-looper Handler. Empty or null text is
 * dropped before anything is posted, and the application context is used so no Activity has to be
 * alive.
 */
package com.chat.base.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.chat.base.WKBaseApplication;

/** Toasts from any thread, shown on the main thread. */
public class WKToastUtils {

    private WKToastUtils() {
    }

    private static class ToastUtilsBinder {
        private static final WKToastUtils UTILS = new WKToastUtils();
    }

    public static WKToastUtils getInstance() {
        return ToastUtilsBinder.UTILS;
    }

    /**
     * A Handler on the main looper, so posts from background threads run where Toast may be shown.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public void showToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public void showToastNormal(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    private void show(String text, int duration) {
        if (TextUtils.isEmpty(text)) return;
        Verification105Diagnostics.toast(text);
        main.post(() -> Toast.makeText(WKBaseApplication.getInstance().getContext(), text, duration).show());
    }
}
