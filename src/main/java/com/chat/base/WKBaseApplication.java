package com.chat.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.chat.base.config.WKConfig;
import com.chat.base.customer.CustomerDiagnostics;
import com.chat.base.utils.ActManagerUtils;
import com.chat.base.utils.Verification105Diagnostics;

/**
 * The base layer's process-wide state: the application context, the version name and the
 * app's file folder name. The app's Application calls {@link #init(Application)} first.
 */
public class WKBaseApplication {

    private WKBaseApplication() {
    }

    private static class ApplicationBinder {
        private static final WKBaseApplication APP = new WKBaseApplication();
    }

    public static WKBaseApplication getInstance() {
        return ApplicationBinder.APP;
    }

    private Context context;
    public String versionName = "";

    public void init(Application application) {
        context = application.getApplicationContext();
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            if (info.versionName != null) versionName = info.versionName;
        } catch (Exception ignored) {
        }
        application.registerActivityLifecycleCallbacks(ActManagerUtils.getInstance());
        // 启动时及每次会话变化（登录）后上传排队的 105 诊断；客户诊断随之开始上传
        WKConfig.getInstance().addBusinessSessionListener(Verification105Diagnostics::flushPending);
        Verification105Diagnostics.flushPending();
        CustomerDiagnostics.start();
    }

    public Context getContext() {
        return context;
    }

    /** The app's own folder name under shared storage roots, with a leading slash. */
    public String getFileDir() {
        return "/wkChat";
    }
}
