/*
 * Tests PermissionCheckActivity. It is started with a PendingIntent and the permissions that
 * PendingIntent needs. Once the permissions are granted it sends the PendingIntent and finishes.
 * After a denial the user may still reconsider, it asks again; after a permanent denial it shows a
 * dialog that leads to the app's settings. start() launches the activity through its static helper
 * and builds it from the intent that helper started, actionSent() looks for the PendingIntent's
 * action among the recorded broadcasts, and answer() feeds a permission result back through the
 * activity's result dispatch.
 */
package com.norbelor.lib.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * The action carried by the PendingIntent; finding it among the sent broadcasts means the
     * activity fired that PendingIntent.
     */
    private static final String GRANTED_ACTION = "com.norbelor.lib.GRANTED";
    private final Application mContext = RuntimeEnvironment.getApplication();
    private PermissionCheckActivity mActivity;

    private PermissionCheckActivity start() {
        PendingIntent action = PendingIntent.getBroadcast(mContext, 0, new Intent(GRANTED_ACTION),
                PendingIntent.FLAG_IMMUTABLE);
        PermissionCheckActivity.start(mContext, action, CAMERA);
        // The static start records an activity launch on the application; building the activity
        // from that recorded intent gives it the same extras.
        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionCheckActivity.class, started).setup().get();
    }

    private boolean actionSent() {
        // Sending the PendingIntent can be posted to the main looper, so the looper is drained
        // before the broadcast list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(mContext).getBroadcastIntents()) {
            if (GRANTED_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Answers the last request as the system does, through the activity's result dispatch. */
    private void answer(int requestCode, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The who-string carries the prefix used for permission requests, so the result reaches
        // onRequestPermissionsResult with the names and results taken from data.
        shadowOf(mActivity).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, android.app.Activity.RESULT_OK, data);
    }

    @Test
    public void withThePermissionsGrantedTheActionIsSentAtOnce() {
        // With the permission granted beforehand no request is made: the action is sent during
        // setup and the activity finishes.
        shadowOf(mContext).grantPermissions(CAMERA);
        mActivity = start();
        assertTrue(actionSent());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void otherwiseTheyAreRequestedAndAGrantSendsTheAction() {
        mActivity = start();
        // Without the grant the activity requests the permission with PermissionChecker's request
        // code and sends nothing yet.
        assertEquals(PermissionChecker.PERMISSION_REQUEST_CODE,
                shadowOf(mActivity).getLastRequestedPermission().requestCode);
        assertFalse(actionSent());

        // A result of another request, or of an interrupted one, is not taken as granted
        answer(1, PackageManager.PERMISSION_GRANTED);
        // Empty name and result arrays under the right request code are the interrupted case; the
        // activity must stay open and keep waiting.
        mActivity.onRequestPermissionsResult(PermissionChecker.PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        assertFalse(actionSent());
        assertFalse(mActivity.isFinishing());

        answer(PermissionChecker.PERMISSION_REQUEST_CODE, PackageManager.PERMISSION_GRANTED);
        assertTrue(actionSent());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aDenialThatMayBeAskedAgainAsksAgain() {
        mActivity = start();
        Object first = shadowOf(mActivity).getLastRequestedPermission();
        // The rationale flag marks the denial as one the user may still reconsider, so a new
        // request object is expected instead of the settings dialog.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(PermissionChecker.PERMISSION_REQUEST_CODE, PackageManager.PERMISSION_DENIED);
        assertNotSame(first, shadowOf(mActivity).getLastRequestedPermission());
        assertFalse(actionSent());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aPermanentDenialShowsTheSettingsDialog() {
        mActivity = start();
        answer(PermissionChecker.PERMISSION_REQUEST_CODE, PackageManager.PERMISSION_DENIED);
        // With no rationale flag set, the denial is treated as permanent and an AlertDialog is
        // shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Drains the launches already recorded for the permission requests, so the next started
        // activity read after the click is the settings screen.
        while (null != shadowOf(mActivity).getNextStartedActivity()) {
            // the permission requests
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.norbelor.lib"), settings.getData());
        assertFalse(mActivity.isFinishing());

        // A second permanent denial brings the dialog up again; its negative button finishes the
        // activity without sending the action.
        answer(PermissionChecker.PERMISSION_REQUEST_CODE, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
        assertFalse(actionSent());
    }
}
