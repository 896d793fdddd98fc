package com.chat.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.chat.base.utils.ActManagerUtils;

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
    }

    public Context getContext() {
        return context;
    }

    /** The app's own folder name under shared storage roots, with a leading slash. */
    public String getFileDir() {
        return "/wkChat";
    }
}
