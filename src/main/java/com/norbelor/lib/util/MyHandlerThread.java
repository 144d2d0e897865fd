/*
 * Runs Runnables on one shared background HandlerThread, created and started once when the class
 * initializes. Every post and postDelayed overload funnels into the four-argument postDelayed,
 * where a null handler means this worker handler. With removePreviousRunnable set, pending copies
 * of the same Runnable are removed from that handler first, so repeated posts collapse to the
 * latest. The thread is never quit here, so it lives for the whole process.
 */
package com.norbelor.lib.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class MyHandlerThread {
    private static final String TAG = MyHandlerThread.class.getSimpleName();

    private static final HandlerThread WORKER_THREAD = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);

    private static final Handler WORKER_HANDLER;

    static {
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists; the handler then delivers work to this background thread.
        WORKER_THREAD.start();
        WORKER_HANDLER = new Handler(WORKER_THREAD.getLooper());
    }

    public static Handler getHandler() {
        return WORKER_HANDLER;
    }

    public static void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public static void post(Runnable runnable, boolean removePreviousRunnable) {
        postDelayed(runnable, 0, removePreviousRunnable);
    }

    public static void post(Handler handler, Runnable runnable) {
        postDelayed(handler, runnable, 0);
    }

    public static void post(Handler handler, Runnable runnable, boolean removePreviousRunnable) {
        postDelayed(handler, runnable, removePreviousRunnable, 0);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        postDelayed(null, runnable, delayMillis);
    }

    public static void postDelayed(Runnable runnable, long delayMillis, boolean removePreviousRunnable) {
        postDelayed(null, runnable, removePreviousRunnable, delayMillis);
    }

    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        postDelayed(handler, runnable, false, delayMillis);
    }

    public static void postDelayed(Handler handler, Runnable runnable, boolean removePreviousRunnable, long delayMillis) {
        if (null == handler) {
            handler = WORKER_HANDLER;
        }
        if (removePreviousRunnable) {
            // removeCallbacks matches the Runnable instance, so only earlier posts of this same
            // object on this handler are dropped.
            handler.removeCallbacks(runnable);
        }
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        // Affects only the worker handler; Runnables posted to a caller-supplied handler need the
        // two-argument overload.
        WORKER_HANDLER.removeCallbacks(runnable);
    }

    public static void removeCallbacks(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
