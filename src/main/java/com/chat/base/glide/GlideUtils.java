/*
 * Loads images into views through Glide from one lazily created instance. Avatars are fetched from
 * the API avatar address built from the channel id.
 */
package com.chat.base.glide;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chat.base.R;
import com.chat.base.config.WKApiConfig;
import com.chat.base.utils.AndroidUtilities;

/** Image loading on Glide. */
public class GlideUtils {

    private GlideUtils() {
    }

    private static class GlideUtilsBinder {
        private static final GlideUtils UTILS = new GlideUtils();
    }

    public static GlideUtils getInstance() {
        return GlideUtilsBinder.UTILS;
    }

    /** A channel's avatar; with no channel id the default avatar shows. */
    public void showAvatarImg(Context context, String channelId, String cacheKey, ImageView imageView) {
        if (TextUtils.isEmpty(channelId)) {
            imageView.setImageResource(R.drawable.default_avatar);
            return;
        }
        // The default avatar shows while loading and on error, and circleCrop cuts the loaded
        // image to a circle.
        Glide.with(context).load(WKApiConfig.getAvatarUrl(channelId)).placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar).circleCrop().into(imageView);
    }

    public void showImg(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /** An image with rounded corners of radiusDp. */
    public void showImg(Context context, String url, ImageView imageView, int radiusDp) {
        // The radius is converted from dp to pixels and raised to at least 1, since RoundedCorners
        // needs a positive radius; radiusDp 0 gives 1 pixel. CenterCrop runs first, so the corners
        // are rounded on the cropped image.
        Glide.with(context).load(url).transform(new CenterCrop(), new RoundedCorners(Math.max(1, (int) AndroidUtilities.dp(radiusDp))))
                .placeholder(R.drawable.default_avatar).into(imageView);
    }
}
