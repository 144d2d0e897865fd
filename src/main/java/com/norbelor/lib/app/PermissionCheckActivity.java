/*
 * A transient activity that checks the runtime permissions passed in its start intent, requests
 * any that are missing, and once all are granted sends the caller's PendingIntent and finishes.
 * Checking and result handling are delegated to a PermissionChecker, which subclasses can swap by
 * overriding createPermissionChecker.
 */
package com.norbelor.lib.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norbelor.lib.util.Utils;

public class PermissionCheckActivity extends Activity {
  @SuppressWarnings("unused")
  private static final String TAG = PermissionCheckActivity.class.getSimpleName();
  
  private static final String EXTRA_PERMISSIONS = "com.norbelor.lib.intent.extra.PERMISSIONS";
  private static final String EXTRA_PENDING_INTENT = "com.norbelor.lib.intent.extra.PENDING_INTENT";
  
  private PermissionChecker mPermissionChecker;
  private PendingIntent mActionOnPermissionGranted;
  
  /**
   * Packs the permissions and the PendingIntent into extras that onCreate reads back.
   */
  public static void start(Context context, PendingIntent actionOnPermissionGranted, String... permissions) {
    Utils.startActivity(context, new Intent(context, PermissionCheckActivity.class)
        .putExtra(EXTRA_PERMISSIONS, permissions)
        .putExtra(EXTRA_PENDING_INTENT, actionOnPermissionGranted));
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    mActionOnPermissionGranted = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
    String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
    mPermissionChecker = createPermissionChecker(permissions);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // Runs on every start, so coming back from the settings screen checks the permissions again.
    checkPermissions();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only a true result, meaning this request's code matched and no permission was denied,
    // triggers the action.
    if (mPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      executePermissionGrantedAction();
    }
  }
  
  public PermissionChecker createPermissionChecker(String[] permissions) {
    return new PermissionChecker(this, permissions);
  }
  
  private void checkPermissions() {
    if (mPermissionChecker.hasPermissions()) {
      executePermissionGrantedAction();
    } else {
      mPermissionChecker.requestPermissions();
    }
  }
  
  private void executePermissionGrantedAction() {
    // A cancelled PendingIntent is ignored, but the activity still finishes.
    try {
      mActionOnPermissionGranted.send();
    } catch (PendingIntent.CanceledException e) {
      //NOP
    }
    
    finish();
  }
}
