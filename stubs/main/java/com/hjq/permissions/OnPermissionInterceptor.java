/*
 * Stand-in for XXPermissions' request interceptor (com.hjq.permissions; Maven Central serves no
 * XXPermissions version): hooks around one request. By default the answers go to the callback.
 */
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

public interface OnPermissionInterceptor {
    /** The system is about to be asked (not called when everything is granted already). */
    default void launchPermissionRequest(Activity activity, List<String> allPermissions) {
    }

    default void grantedPermissionRequest(Activity activity, List<String> allPermissions,
                                          List<String> grantedPermissions, boolean allGranted,
                                          OnPermissionCallback callback) {
        if (callback != null) callback.onGranted(grantedPermissions, allGranted);
    }

    default void deniedPermissionRequest(Activity activity, List<String> allPermissions,
                                         List<String> deniedPermissions, boolean doNotAskAgain,
                                         OnPermissionCallback callback) {
        if (callback != null) callback.onDenied(deniedPermissions, doNotAskAgain);
    }

    /** The request is over (skipRequest: nothing had to be asked). */
    default void finishPermissionRequest(Activity activity, List<String> allPermissions, boolean skipRequest) {
    }
}
