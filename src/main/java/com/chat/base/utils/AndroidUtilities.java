package com.chat.base.utils;

import com.chat.base.WKBaseApplication;

public class AndroidUtilities {
    /** Density-independent pixels to pixels, rounded up. */
    public static int dp(float value) {
        if (value == 0) return 0;
        float density = WKBaseApplication.getInstance().getContext().getResources().getDisplayMetrics().density;
        return (int) Math.ceil(density * value);
    }
}
