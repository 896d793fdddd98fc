package com.chat.base.utils.permission;

import android.app.Activity;
import android.text.TextUtils;

import com.chat.base.utils.WKToastUtils;
import com.hjq.permissions.OnPermissionInterceptor;

import java.util.List;

/**
 * The app's hook around a permission request: while the system asks, the reason for the request
 * (when one is given) is shown to the user. The answers go on to the request's callback.
 */
public class PermissionInterceptor implements OnPermissionInterceptor {
    private final String desc;

    public PermissionInterceptor() {
        this(null);
    }

    public PermissionInterceptor(String desc) {
        this.desc = desc;
    }

    @Override
    public void launchPermissionRequest(Activity activity, List<String> allPermissions) {
        if (!TextUtils.isEmpty(desc)) WKToastUtils.getInstance().showToastNormal(desc);
    }
}
