/*
 * An Activity base whose onDestroy uses reflection on framework-private fields to drop the
 * fragment manager's pending actions and activity reference, then clears every callback and
 * message on the activity's internal Handler.
 */
package com.norbelor.lib.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Handler;

import java.lang.reflect.Field;

public class BaseFragmentActivity extends Activity {
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // Clear pending fragment actions and handler callbacks so they don't outlive this activity
    try {
      // A field missing on this platform version throws, and the catch swallows it, skipping the
      // remaining steps.
      FragmentManager fm = getFragmentManager();
      Field mPendingActionsField = fm.getClass().getDeclaredField("mPendingActions");
      mPendingActionsField.setAccessible(true);  
      mPendingActionsField.set(fm, null);
  
      Field mActivityField = fm.getClass().getDeclaredField("mActivity");
      mActivityField.setAccessible(true);  
      mActivityField.set(fm, null);
      
      Field handlerField = Activity.class.getDeclaredField("mHandler");
      handlerField.setAccessible(true);
      Handler handler = (Handler)handlerField.get(this);
      handler.removeCallbacksAndMessages(null);
    } catch (Throwable ignored) {
    }
  }
}
