/*
 * Runs Runnables and AsyncTasks one at a time, in submission order, on a single shared thread
 * named after this class, so a slow task delays every task queued behind it.
 */
package com.norbelor.lib.util;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SingleThreadExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, SingleThreadExecutor.class.getSimpleName());
        }
    });

    @MainThread
    public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task, final Params... params) {
        // executeOnExecutor throws IllegalStateException if this AsyncTask instance has already
        // been executed.
        task.executeOnExecutor(EXECUTOR, params);
    }

    @MainThread
    public static void execute(final Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
