/*
 * Requests runtime permissions through XXPermissions on a shared singleton. It widens the storage
 * permission for newer targets and, on refusal, shows a dialog that can open the app's system
 * details page. Callers hear back through IPermissionResult: onResult carries the grant outcome
 * and clickResult the dialog choice. checkPermissionsV2 also prompts on partial grants and uses
 * canExecute to suppress a second dialog within DELAY_TIME of the first.
 */
package com.chat.base.utils;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.chat.base.R;
import com.chat.base.ui.Theme;
import com.chat.base.utils.permission.PermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WKPermissions {
    /**
     * Shared by every call on the singleton. It is cleared when a V2 dialog is shown and set back
     * after DELAY_TIME milliseconds by a Handler on the Looper of the thread running the callback.
     */
    private boolean canExecute = true;

    private final long DELAY_TIME = 1000;

    private WKPermissions() {
    }

    public static WKPermissions getInstance() {
        return PermissionsBinder.permissions;
    }

    @Deprecated
    public void checkPermissions(IPermissionResult iPermissionResult, final FragmentActivity activity, final String authDesc, String... permissions) {
        // A finishing or destroyed activity gets false at once, and no request is made.
        if (activity.isFinishing() || activity.isDestroyed()) {
            iPermissionResult.onResult(false);
            return;
        }
        XXPermissions.with(activity).permission(compatiblePermissions(
                activity.getApplicationInfo().targetSdkVersion, permissions))
                .interceptor(new PermissionInterceptor()).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        iPermissionResult.onResult(all);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // The dialog is shown and onResult(false) is delivered straight away. The
                        // caller therefore sees the refusal before the user picks, and clickResult
                        // comes later.
                        showAuthorizationDialog(activity, authDesc, iPermissionResult);
                        iPermissionResult.onResult(false);
                    }
                });
    }

    /**
     * targetSdk 不低于 33 时，将 READ_EXTERNAL_STORAGE 替换为细粒度媒体权限
     * （图片与视频），其余权限原样保留，结果去重。
     */
    static List<String> compatiblePermissions(int targetSdk, String... permissions) {
        // Example: target 33 with [READ_EXTERNAL_STORAGE, CAMERA, READ_MEDIA_IMAGES] gives
        // [READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, CAMERA], because the repeated image permission is
        // skipped. Below target 33 the list is only de-duplicated, keeping first-seen order.
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            List<String> equivalents = targetSdk >= Build.VERSION_CODES.TIRAMISU
                    && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    ? Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO)
                    : Collections.singletonList(permission);
            for (String equivalent : equivalents) {
                if (!result.contains(equivalent)) result.add(equivalent);
            }
        }
        return result;
    }

    private void showAuthorizationDialog(final FragmentActivity activity, final String authDesc, IPermissionResult iPermissionResult) {
        // For a finished activity no dialog is shown, so clickResult is never called for this
        // refusal.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        WKDialogUtils.getInstance().showDialog(activity, activity.getString(R.string.authorization_request), authDesc, false, activity.getString(R.string.cancel), activity.getString(R.string.to_set), 0, Theme.colorAccount,
                index -> {
                    // Index 1 is the "to settings" button and 0 is cancel. clickResult(true) means
                    // the user cancelled, and any other index reports false.
                    if (index == 1) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                    iPermissionResult.clickResult(index == 0);
                });
    }

    /**
     * Unlike checkPermissions, this passes desc to the interceptor, treats a partial grant like a
     * refusal for the dialog, and rate-limits the dialog through canExecute.
     */
    public void checkPermissionsV2(IPermissionResult iPermissionResult, final FragmentActivity activity, final String desc, final String authDesc, String... permissions) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            iPermissionResult.onResult(false);
            return;
        }
        XXPermissions.with(activity).permission(compatiblePermissions(
                activity.getApplicationInfo().targetSdkVersion, permissions))
                .interceptor(new PermissionInterceptor(desc))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        WKLogUtils.d("perm  -----onGranted  ----  " + permissions + " allGranted  " + all);
                        // A partial grant prompts only when no dialog was shown in the last
                        // DELAY_TIME. onResult(false) below is delivered either way.
                        if (!all && canExecute) {
                            canExecute = false;
                            WKDialogUtils.getInstance().showDialog(activity, activity.getString(R.string.authorization_request), authDesc, false, activity.getString(R.string.cancel), activity.getString(R.string.to_set), 0, Theme.colorAccount,
                                    index -> {
                                        if (index == 1) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                            activity.startActivity(intent);
                                        }
                                        iPermissionResult.clickResult(index == 0);
                                    });
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    canExecute = true;
                                }
                            }, DELAY_TIME);
                        }
                        iPermissionResult.onResult(all);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        WKLogUtils.d("perm  -----onDenied  ----  " + permissions);
                        // A denial while a dialog is suppressed shows no dialog, but onResult(false)
                        // is always delivered.
                        if (canExecute) {
                            canExecute = false;
                            WKDialogUtils.getInstance().showDialog(activity, activity.getString(R.string.authorization_request), authDesc, false, activity.getString(R.string.cancel), activity.getString(R.string.to_set), 0, Theme.colorAccount,
                                    index -> {
                                        if (index == 1) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                            activity.startActivity(intent);
                                        }
                                        iPermissionResult.clickResult(index == 0);
                                    });
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    canExecute = true;
                                }
                            }, DELAY_TIME);
                        }
                        iPermissionResult.onResult(false);
                    }
                });
    }

    /**
     * Holder idiom: the singleton is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class PermissionsBinder {
        static final WKPermissions permissions = new WKPermissions();
    }

    /**
     * onResult reports whether every requested permission was granted. clickResult reports the
     * settings-dialog choice, with true meaning the cancel button.
     */
    public interface IPermissionResult {
        void onResult(boolean granted);

        void clickResult(boolean cancelled);
    }
}
