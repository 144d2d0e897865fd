/*
 * Runs the subclass's onClose after a delay on this handler's looper; scheduleClose posts one
 * shared runnable and cancelClose removes every pending post of it.
 */
package com.norbelor.lib.content.provider;

import android.os.Handler;
import android.os.Looper;

public abstract class ScheduledClosable extends Handler {
	private Runnable mCloseRunnable = new Runnable() {
		@Override
		public void run() {
			onClose();
		}
	};

    public ScheduledClosable(Looper looper) {
        super(looper);
    }

    public void scheduleClose(long delay) {
        postDelayed(mCloseRunnable, delay);
    }

    public void cancelClose() {
        removeCallbacks(mCloseRunnable);
    }

    public abstract void onClose();
}
