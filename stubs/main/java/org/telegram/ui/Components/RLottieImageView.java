/*
 * Stand-in for Telegram's RLottieImageView (org.telegram.ui.Components), which plays Lottie
 * animations through the native rlottie library: here a plain image view, so layouts that
 * declare it inflate and bind.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RLottieImageView extends ImageView {

    public RLottieImageView(Context context) {
        super(context);
    }

    public RLottieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
