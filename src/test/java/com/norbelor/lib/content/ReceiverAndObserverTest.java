/*
 * Tests MyBroadcastReceiver and MyContentObserver, two base classes that register themselves with
 * a Context. The receiver's constructor flag chooses between LocalBroadcastManager and the
 * Context's own broadcasts, and getIntentFilter supplies the filter used when registering. The
 * observer registers for an array of uris or for a single one, can report an immediate change for
 * each uri, and can follow descendants. Each test idles the main looper so queued deliveries
 * arrive before the recorded lists are compared.
 */
package com.norbelor.lib.content;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiverAndObserverTest {
    private static final String ACTION = "com.norbelor.lib.TEST";
    private final Context mContext = RuntimeEnvironment.getApplication();

    static class Receiver extends MyBroadcastReceiver {
        /**
         * Collects the "n" extra of each delivered intent, in arrival order.
         */
        final List<String> mReceived = new ArrayList<String>();

        Receiver(boolean isLocal) {
            super(isLocal);
        }

        @Override
        protected IntentFilter getIntentFilter() {
            return new IntentFilter(ACTION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent.getStringExtra("n"));
        }
    }

    static class Observer extends MyContentObserver {
        final List<String> mChanges = new ArrayList<String>();

        Observer() {
            // The main-looper Handler makes onChange run on the looper the tests idle.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Stores selfChange and the uri as one string, for example "true" followed by a space
            // and the uri.
            mChanges.add(selfChange + " " + uri);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent broadcast(String n) {
        return new Intent(ACTION).putExtra("n", n);
    }

    @Test
    public void localReceiverGetsLocalBroadcastsOfItsFilterUntilUnregistered() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        Receiver receiver = new Receiver(true);
        receiver.register(mContext);
        manager.sendBroadcast(broadcast("1"));
        // Neither an intent with another action nor a global Context broadcast reaches a local
        // receiver, so only "1" is recorded.
        manager.sendBroadcast(new Intent("other").putExtra("n", "x"));
        mContext.sendBroadcast(broadcast("global"));
        idle();
        receiver.unregister(mContext);
        // Sent after unregister, so it must not appear in the list.
        manager.sendBroadcast(broadcast("2"));
        idle();
        assertEquals(Arrays.asList("1"), receiver.mReceived);
    }

    @Test
    public void globalReceiverGetsContextBroadcastsUntilUnregistered() {
        Receiver receiver = new Receiver(false);
        receiver.register(mContext);
        mContext.sendBroadcast(broadcast("1"));
        idle();
        receiver.unregister(mContext);
        mContext.sendBroadcast(broadcast("2"));
        idle();
        assertEquals(Arrays.asList("1"), receiver.mReceived);
    }

    @Test
    public void observerGetsImmediateAndNotifiedChangesUntilUnobserved() {
        Uri a = Uri.parse("content://com.norbelor.lib/a");
        Uri b = Uri.parse("content://com.norbelor.lib/b");
        Observer observer = new Observer();
        // With both flags true the observer reports each uri at once, as a self change in array
        // order, and also follows descendants.
        observer.observe(mContext, new Uri[] {a, b}, true, true);
        idle();
        assertEquals(Arrays.asList("true " + a, "true " + b), observer.mChanges);

        observer.mChanges.clear();
        // A child of b arrives with the child's own uri and selfChange false, because descendants
        // are observed.
        mContext.getContentResolver().notifyChange(Uri.withAppendedPath(b, "7"), null);
        idle();
        assertEquals(Arrays.asList("false " + b + "/7"), observer.mChanges);

        observer.unobserve(mContext);
        mContext.getContentResolver().notifyChange(a, null);
        idle();
        // After unobserve, the change of a adds nothing, so the list still holds only the earlier
        // entry.
        assertEquals(1, observer.mChanges.size());
    }

    @Test
    public void observerOfOneUriWithoutDescendentsIgnoresItsChildren() {
        Uri a = Uri.parse("content://com.norbelor.lib/a");
        Observer observer = new Observer();
        // The single-uri form watches a alone, with no immediate report and no descendants, so
        // only the direct notification of a counts.
        observer.observe(mContext, a);
        mContext.getContentResolver().notifyChange(Uri.withAppendedPath(a, "1"), null);
        mContext.getContentResolver().notifyChange(a, null);
        idle();
        assertEquals(Arrays.asList("false " + a), observer.mChanges);
        observer.unobserve(mContext);
    }
}
