/*
 * Holds one process-wide LeakCanary RefWatcher created lazily from the Application; the activity
 * and fragment getters return it and, when asked to, install it first through the host activity's
 * application.
 */
package com.norbelor.lib;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class LeakCanaryHelper {
  private static RefWatcher sRefWatcher;
  
  /**
   * Returns null until install has run.
   */
  public static RefWatcher getRefWatcher() {
    return sRefWatcher;
  }
  
  public static RefWatcher getRefWatcher(Fragment fragment) {
    return getRefWatcher(fragment, false);
  }
  
  public static RefWatcher getRefWatcher(Fragment fragment, boolean installIfAbsent) {
    return getRefWatcher(fragment.getActivity(), installIfAbsent);
  }
  
  public static RefWatcher getRefWatcher(Activity activity) {
    return getRefWatcher(activity, false);
  }
  
  /**
   * Without installIfAbsent, or once installed, this returns the stored watcher, which may still
   * be null.
   */
  public static RefWatcher getRefWatcher(Activity activity, boolean installIfAbsent) {
    return (null == sRefWatcher && installIfAbsent) ? install(activity.getApplication()) : sRefWatcher;
  }
  
  public static RefWatcher install(Application application) {
    if (null == sRefWatcher) {
      // The second null check inside the lock stops two threads that both passed the first check
      // from installing twice.
      synchronized(LeakCanaryHelper.class) {
        if (null == sRefWatcher) {
          sRefWatcher = LeakCanary.install(application);
        }
      }
    }
    
    return sRefWatcher;
  }
}
