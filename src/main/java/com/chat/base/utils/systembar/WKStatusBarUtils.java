/*
 * Static helpers that change a Window's status bar: make it transparent under full-screen content,
 * tint it with a darkened opaque colour, or switch its icons to dark. Each call acts at once on
 * the window it is given.
 */
package com.chat.base.utils.systembar;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WKStatusBarUtils {

    public static void transparentStatusBar(Window window) {
        // The translucent flag would draw a system scrim over the colour, so it is cleared before
        // a transparent colour is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // These flags let the layout extend under the status bar, so content must handle that
        // inset itself.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** Sets the status bar colour; alpha 0..255 darkens it (0 keeps the colour). */
    public static void setStatusBarColor(Window window, int color, int alpha) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Each channel is scaled by keep. For example, red 200 with alpha 51 gives keep 0.8 and
        // red 160. The input colour's own alpha is dropped, so the bar is always opaque.
        float keep = 1 - alpha / 255f;
        window.setStatusBarColor(Color.argb(255, (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep)));
    }

    /** Dark status-bar icons, for a light background. */
    public static void setLightMode(Window window) {
        View decor = window.getDecorView();
        // The flag is ORed in, so the other visibility flags already set on the decor view are
        // kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
