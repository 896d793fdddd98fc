package com.chat.app;

import android.app.Application;

import com.chat.base.WKBaseApplication;
import com.chat.uikit.WKUIKitApplication;

/** The app's start: creates and initialises the base layer and the modules. */
public class WKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WKBaseApplication.getInstance().init(this);
        WKUIKitApplication.getInstance().init(this);
    }
}
