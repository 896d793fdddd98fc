package com.chat.base.utils;

import com.chat.base.WKBaseApplication;

public class AndroidUtilities {
    /** Density-independent pixels to pixels. */
    public static float dp(float value) {
        return WKBaseApplication.getInstance().getContext().getResources().getDisplayMetrics().density * value;
    }
}
