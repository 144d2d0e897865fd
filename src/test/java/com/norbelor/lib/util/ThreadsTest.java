/*
 * Robolectric tests for MyHandlerThread and SingleThreadExecutor, run against real background
 * threads. Results go into synchronized lists and CountDownLatches, so the test thread can wait up
 * to five seconds for work done elsewhere. Delayed posts fire only when Robolectric's main looper
 * clock is advanced.
 */
package com.norbelor.lib.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {

    @Test
    public void myHandlerThreadRunsOnTheSharedWorkerAndDropsThePreviousCopy() throws Exception {
        final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch latch = new CountDownLatch(2);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                threads.add(Thread.currentThread().getName());
                latch.countDown();
            }
        };
        MyHandlerThread.postDelayed(runnable, 300);
        // Passing true removes the pending copy posted on the line above. Only this delayed copy
        // and the immediate post below run, which is why the latch counts two.
        MyHandlerThread.postDelayed(runnable, 300, true);
        MyHandlerThread.post(runnable);
        // The delays run on Robolectric's clock, which the main looper moves on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // This extra wait after the latch gives a dropped third run time to appear in the list
        // before the list is checked.
        Thread.sleep(300);
        // Both runs report the shared worker thread's name, not the test thread.
        assertEquals(Arrays.asList("MyHandlerThread", "MyHandlerThread"), threads);
    }

    @Test
    public void myHandlerThreadPostsOnAGivenHandlerKeepingCopiesUnlessAsked() {
        final int[] runs = new int[1];
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        Handler main = new Handler(Looper.getMainLooper());
        MyHandlerThread.postDelayed(main, runnable, 100);
        // Without the flag, both delayed copies stay queued and both run, giving 2.
        MyHandlerThread.postDelayed(main, runnable, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, runs[0]);

        MyHandlerThread.post(main, runnable);
        // This call drops the copy posted on the line above, so only one of the two runs and the
        // count goes from 2 to 3.
        MyHandlerThread.post(main, runnable, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, runs[0]);
    }

    @Test
    public void singleThreadExecutorRunsRunnablesAndTasksOneAtATimeInOrder() throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch latch = new CountDownLatch(1);
        SingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 200 ms sleep makes this job slow enough that later jobs would finish
                    // first if the executor ran them in parallel.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                order.add("slow");
            }
        });
        SingleThreadExecutor.execute(new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                order.add(params[0] + " on " + Thread.currentThread().getName());
                return null;
            }
        }, "task");
        SingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                order.add("last");
                latch.countDown();
            }
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("slow", "task on SingleThreadExecutor", "last"), order);
    }
}
