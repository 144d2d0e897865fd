/*
 * After destroy, hands the fragment to the ref watcher from LeakCanaryHelper when one exists,
 * swallowing any error.
 */
package com.norbelor.lib.fragment;

import android.app.Fragment;

import com.norbelor.lib.LeakCanaryHelper;
import com.squareup.leakcanary.RefWatcher;

public class LeakFreeFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            RefWatcher refWatcher = LeakCanaryHelper.getRefWatcher(this);
            if (null != refWatcher) {
                refWatcher.watch(this);
            }
        } catch (Throwable e) {
        }
    }
}
