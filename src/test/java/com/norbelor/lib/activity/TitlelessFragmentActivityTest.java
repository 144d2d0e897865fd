/*
 * Robolectric tests for TitlelessFragmentActivity. The activity reads a fragment class from its
 * manifest meta-data and creates that fragment in R.id.fragment_container, with the launching
 * intent's extras as its arguments. It finishes itself when no class is named or the class can't
 * be made. The last test drives addFragment, replaceFragment and removeFragment, running the main
 * looper after each so the queued transactions commit before getCurrentFragment, the tag lookups
 * and the back stack are read.
 */
package com.norbelor.lib.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.norbelor.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TitlelessFragmentActivityTest {

    /** Declared in the tests' manifest with the FRAGMENT_CLASS meta-data naming HostedFragment. */
    public static class HostActivity extends TitlelessFragmentActivity {
        /**
         * Records every fragment passed to onFragmentDisplayed, in call order: index 0 is the
         * fragment shown during setup, index 1 the one from the first replaceFragment.
         */
        final List<Fragment> mDisplayed = new ArrayList<Fragment>();

        @Override
        protected void onFragmentDisplayed(Fragment fragment) {
            mDisplayed.add(fragment);
        }
    }

    /** Declared without the meta-data. */
    public static class NoFragmentActivity extends TitlelessFragmentActivity {
    }

    /** Declared with a class name that can't be made. */
    public static class BadFragmentActivity extends TitlelessFragmentActivity {
    }

    /**
     * A public static class with the default constructor, the form a Fragment must have to be
     * created from its class name.
     */
    public static class HostedFragment extends Fragment {
    }

    /**
     * Fragment transactions are committed later on the main looper, so running its queued tasks
     * makes them take effect before the next assertion reads the fragment manager.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostsTheFragmentNamedInTheMetaDataWithTheExtrasAsArguments() {
        Intent intent = new Intent().putExtra("greeting", "hello");
        // setup() moves the activity through create, start and resume, so the named fragment is
        // already attached when the assertions run.
        ActivityController<HostActivity> controller =
                Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity activity = controller.get();

        Fragment fragment = activity.getCurrentFragment();
        assertTrue(fragment instanceof HostedFragment);
        assertEquals(R.id.fragment_container, fragment.getId());
        assertEquals("hello", fragment.getArguments().getString("greeting"));
        // The no-argument findFragmentByTag is expected to find the first fragment under the
        // activity's own default tag.
        assertSame(fragment, activity.findFragmentByTag());
        assertEquals(fragment, activity.mDisplayed.get(0));
        assertFalse(activity.isFinishing());

        controller.destroy();
    }

    @Test
    public void finishesWhenNoFragmentClassIsNamedOrItCantBeMade() {
        // The two activities differ only in their manifest entries, so isFinishing right after
        // setup shows that both a missing meta-data entry and an unloadable class name end in
        // finish().
        assertTrue(Robolectric.buildActivity(NoFragmentActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(BadFragmentActivity.class).setup().get().isFinishing());
    }

    @Test
    public void addsReplacesAndRemovesFragments() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        Fragment first = activity.getCurrentFragment();

        Fragment extra = new HostedFragment();
        activity.addFragment(extra, "extra");
        idle();
        assertSame(extra, activity.findFragmentByTag("extra"));

        Fragment second = new HostedFragment();
        activity.replaceFragment(second, "second", android.R.animator.fade_in, android.R.animator.fade_out);
        idle();
        assertSame(second, activity.getCurrentFragment());
        assertSame(second, activity.mDisplayed.get(1));
        // A replacement without the back stack detaches the old fragment, so first no longer has
        // an activity.
        assertNull(first.getActivity());

        Fragment third = new HostedFragment();
        // The true flag puts this replacement on the back stack: one entry is counted, the
        // default-tag lookup finds nothing for third, and popping the entry brings second back.
        activity.replaceFragment(third, true);
        idle();
        assertSame(third, activity.getCurrentFragment());
        assertNull(activity.findFragmentByTag());
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        activity.getFragmentManager().popBackStack();
        idle();
        assertSame(second, activity.getCurrentFragment());

        // Removing the current fragment leaves the container empty, so getCurrentFragment then
        // returns null.
        activity.removeFragment(second);
        idle();
        assertNull(activity.getCurrentFragment());
        controller.destroy();
    }
}
