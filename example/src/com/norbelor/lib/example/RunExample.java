/*
 * Runs the example activity under Robolectric and prints the hosted fragment's class, container
 * name and text. It fails when that fragment is not a HelloFragment in R.id.fragment_container.
 */
package com.norbelor.lib.example;

import android.app.Fragment;
import android.widget.TextView;

import com.norbelor.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ExampleActivity under Robolectric, as a device would from the launcher, and prints what
 * it hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // before it is read.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Fragment fragment = activity.getCurrentFragment();
        System.out.println("ExampleActivity hosts " + fragment.getClass().getName() + " in "
                + activity.getResources().getResourceName(fragment.getId()));
        // A hosted view that is not a TextView throws ClassCastException here, before the check
        // below runs.
        System.out.println("It shows: " + ((TextView) fragment.getView()).getText());
        if (fragment.getId() != R.id.fragment_container || !(fragment instanceof ExampleActivity.HelloFragment)) {
            throw new AssertionError("the meta-data's fragment is not hosted");
        }
    }
}
