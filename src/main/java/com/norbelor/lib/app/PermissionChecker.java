/*
 * Wraps one activity, one request code and a list of permissions: checks and requests them through
 * Utils and interprets the matching permission result. For the first denied permission it either
 * asks again, when the platform says a rationale should be shown, or opens a dialog that sends the
 * user to the app's settings page or closes the activity.
 */
package com.norbelor.lib.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;

import com.norbelor.lib.util.Utils;

public class PermissionChecker {
  
  /**
   * Default request code; results carrying any other code are ignored by
   * onRequestPermissionsResult.
   */
  public static final int PERMISSION_REQUEST_CODE = 2147483547;
  
  final Activity mActivity;
  final int mRequestCode;
  final String[] mPermissions;
  
  public PermissionChecker(Activity activity, String... permissions) {
    this(activity, PERMISSION_REQUEST_CODE, permissions);
  }
  
  public PermissionChecker(Activity activity, int requestCode, String... permissions) {
    mRequestCode = requestCode;
    mPermissions = permissions;
    mActivity = activity;
  }
  
  public boolean hasPermissions() {
    return Utils.hasPermissions(mActivity, mPermissions);
  }
  
  public void requestPermissions() {
    Utils.requestPermissions(mActivity, mRequestCode, mPermissions);
  }
  
  /**
   * Activity.shouldShowRequestPermissionRationale exists only from API 23.
   */
  @TargetApi(23)
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (mRequestCode != requestCode) {
      return false;
    }
    
    // Stops at the first denied permission, so only that one gets a rationale or denied callback.
    // An empty result array, from an interrupted request, counts as not granted.
    boolean permissionsGranted = grantResults.length > 0;
    for (int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
        permissionsGranted = false;
        
        boolean showRequestPermissionRationale = mActivity.shouldShowRequestPermissionRationale(permission);
        if (showRequestPermissionRationale) {
          onShowRequestPermissionRationale(permission);
        } else {
          onPermissionDenied(permission);
        }
        
        break;
      }
    }
    
    return permissionsGranted;
  }
  
  /**
   * The default asks again immediately; override it to explain the permission first.
   */
  public void onShowRequestPermissionRationale(String permission) {
    requestPermissions();
  }
  
  /**
   * Called when no rationale should be shown, typically after the user chose not to be asked
   * again; shows the settings dialog with fixed text.
   */
  public void onPermissionDenied(String permission) {
    showPermissionsMissingDialog("警告", "缺少必要的权限，请点击前往设置", "设置");
  }

  /**
   * Resolves the three string resources on the activity and delegates to the String overload.
   */
  protected Dialog showPermissionsMissingDialog(@StringRes int titleId, @StringRes int messageId,
      @StringRes int positiveTextId) {
    return showPermissionsMissingDialog(mActivity.getString(titleId), mActivity.getString(messageId),
        mActivity.getString(positiveTextId));
  }

  protected Dialog showPermissionsMissingDialog(String title, String message, String positiveText) {
    return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The positive button only opens the settings page; the activity stays open.
            Utils.showAppDetails(mActivity, mActivity.getPackageName());
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Cancelling also finishes the activity, so in PermissionCheckActivity the granted
            // action is not sent.
            dialog.cancel();
            mActivity.finish();
          }
        }).show();
  }
}
