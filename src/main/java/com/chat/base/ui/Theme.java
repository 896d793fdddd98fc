package com.chat.base.ui;

/** The app's accent colours. */
public class Theme {
    public static int colorAccount = 0xFF0095FF;
    public static int colorAccountDisable = 0xFF9CCFF5;
}
