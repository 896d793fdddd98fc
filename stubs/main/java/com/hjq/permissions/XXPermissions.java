/*
 * Stand-in for XXPermissions (com.hjq.permissions; Maven Central serves no XXPermissions version):
 * the builder that asks for runtime permissions. Permissions already granted are answered at once;
 * otherwise the system is asked through the activity (a headless fragment's requestPermissions),
 * and its answer is split into granted and denied ones. A partial grant reports both, granted
 * first.
 */
package com.hjq.permissions;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects distinct permissions in a builder; request then answers at once through the interceptor
 * when all are already held, or else adds a headless RequestFragment that asks the system and
 * splits its answer into granted and denied lists.
 */
public final class XXPermissions {
    private static final int REQUEST_CODE = 0x5A;
    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<>();
    private OnPermissionInterceptor interceptor = new OnPermissionInterceptor() {
    };

    private XXPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        if (permission != null && !permissions.contains(permission)) permissions.add(permission);
        return this;
    }

    public XXPermissions permission(List<String> permissions) {
        if (permissions != null) for (String permission : permissions) permission(permission);
        return this;
    }

    public XXPermissions interceptor(OnPermissionInterceptor interceptor) {
        if (interceptor != null) this.interceptor = interceptor;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (permissions.isEmpty()) throw new IllegalArgumentException("no permission to request");
        List<String> all = new ArrayList<>(permissions);
        boolean granted = true;
        for (String permission : all) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            interceptor.grantedPermissionRequest(activity, all, all, true, callback);
            interceptor.finishPermissionRequest(activity, all, true);
            return;
        }
        interceptor.launchPermissionRequest(activity, all);
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = all;
        fragment.interceptor = interceptor;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
        // Every permission goes through requestPermissions here, with no settings-screen path for
        // special permissions such as the real XXPermissions has.
        fragment.requestPermissions(all.toArray(new String[0]), REQUEST_CODE);
    }

    /** Receives the system's answer for one request, then removes itself. */
    public static final class RequestFragment extends Fragment {
        List<String> permissions;
        OnPermissionInterceptor interceptor;
        OnPermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            if (requestCode != REQUEST_CODE || permissions == null) return;
            FragmentActivity activity = requireActivity();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (int i = 0; i < names.length; i++) {
                if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else {
                    denied.add(names[i]);
                    never |= !shouldShowRequestPermissionRationale(names[i]);
                }
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!granted.isEmpty()) {
                interceptor.grantedPermissionRequest(activity, permissions, granted, denied.isEmpty(), callback);
            }
            if (!denied.isEmpty()) {
                interceptor.deniedPermissionRequest(activity, permissions, denied, never, callback);
            }
            interceptor.finishPermissionRequest(activity, permissions, false);
            permissions = null;
        }
    }
}
