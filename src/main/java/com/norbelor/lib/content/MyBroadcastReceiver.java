/*
 * Lets a receiver subclass register and unregister itself, using the filter the subclass supplies.
 * It goes either through the app-local LocalBroadcastManager or through the Context, as chosen
 * once at construction.
 */
package com.norbelor.lib.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Fixed for the object's life, so unregister always goes through the same channel that
     * register used.
     */
    private boolean mIsLocal;

    public MyBroadcastReceiver() {
        this(false);
    }

    public MyBroadcastReceiver(boolean isLocal) {
        mIsLocal = isLocal;
    }

    /**
     * Failures are swallowed here and in unregister, so unregistering a receiver that was never
     * registered has no visible effect.
     */
    public void register(Context context) {
        try {
            final IntentFilter intentFilter = getIntentFilter();
            if (mIsLocal) {
                LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
            } else {
                context.registerReceiver(this, intentFilter);
            }
        } catch (Throwable ignored) {}
    }

    public void unregister(Context context) {
        try {
            if (mIsLocal) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } else {
                context.unregisterReceiver(this);
            }
        } catch (Throwable ignored) {}
    }

    protected abstract IntentFilter getIntentFilter();
}
