/*
 * Drives WKPermissions.checkPermissionsV2 against a live FragmentActivity and answers the system's
 * permission request by hand through answer. Each listener callback is logged as a string in
 * results, so a test compares the whole sequence of callbacks. A grant gives "result true". A
 * denial gives "result false" and a dialog whose positive button opens the app's details settings
 * page and then reports "click false". compatiblePermissions is checked on its own, with the
 * target SDK passed in. The WKPermissions instance is shared between tests, so tearDown advances
 * the clock past its dialog pause.
 */
package com.chat.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Runtime permissions: the system's answer, the settings dialog on a denial, the storage mapping. */
@RunWith(RobolectricTestRunner.class)
public class WKPermissionsTest {
    /**
     * setup() takes the activity through create, start and resume before the test asks it to
     * request permissions.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    /**
     * A CopyOnWriteArrayList lets callbacks append from any thread while the test reads it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final WKPermissions.IPermissionResult listener = new WKPermissions.IPermissionResult() {
        @Override
        public void onResult(boolean granted) {
            results.add("result " + granted);
        }

        @Override
        public void clickResult(boolean cancelled) {
            results.add("click " + cancelled);
        }
    };

    @After
    public void tearDown() {
        // Lets the one-second dialog pause of the shared instance run out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void aGrantAnswersTrueAndStorageIsAskedAsMediaAtTargetSdk34() {
        WKPermissions.getInstance().checkPermissionsV2(listener, activity, "保存图片和视频", "请允许访问相册",
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowLooper.idleMainLooper();
        assertEquals("保存图片和视频", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // READ_EXTERNAL_STORAGE is never requested itself; the request carries READ_MEDIA_IMAGES
        // and READ_MEDIA_VIDEO in its place.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
                Arrays.asList(request.requestedPermissions));
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("result true"), results);
        // A grant opens no settings dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDenialAnswersFalseAndOffersTheSettingsPage() {
        WKPermissions.getInstance().checkPermissionsV2(listener, activity, "", "请允许使用相机",
                Manifest.permission.CAMERA);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("result false"), results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请允许使用相机", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click handler posted to the main looper before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent's data is a "package:" URI naming this app, so the settings page opens for
        // it.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The positive button reports clickResult(false): the dialog was not cancelled.
        assertEquals(Arrays.asList("result false", "click false"), results);
        // Denied again within the dialog's one-second pause: no second dialog, but an answer.
        WKPermissions.getInstance().checkPermissionsV2(listener, activity, "", "请允许使用相机",
                Manifest.permission.CAMERA);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("result false", "click false", "result false"), results);
        // The latest dialog is still the first one, so the denial got its answer without a second
        // dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void readStorageBecomesMediaPermissionsFromTargetSdk33() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE, camera = Manifest.permission.CAMERA;
        // Below 33 the list passes through with the repeat removed and order kept: (read, camera,
        // read) becomes (read, camera).
        assertEquals(Arrays.asList(read, camera), WKPermissions.compatiblePermissions(32, read, camera, read));
        // From 33, read becomes the two media permissions. The explicit READ_MEDIA_IMAGES is not
        // listed twice, so (read, IMAGES, camera) becomes (IMAGES, VIDEO, camera).
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, camera),
                WKPermissions.compatiblePermissions(33, read, Manifest.permission.READ_MEDIA_IMAGES, camera));
    }

    /** The system's answer to the request, as the activity receives it. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // The answer holds one result code per requested permission, all of them the same.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The shadow application is told about a grant too, so the permission state matches
            // the answer the activity is given.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // As the system's dispatch does, the activity may ask again once it has its answer.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Delivers the answer through the activity's own callback, then runs whatever that
        // callback posted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }
}
