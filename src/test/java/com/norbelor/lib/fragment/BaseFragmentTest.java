/*
 * Tests BaseFragment under Robolectric. It checks which view the fragment builds: the layout
 * argument first, then getLayoutResId, then getContentView when that id is 0. It also checks that
 * the chosen layout comes back after the activity is recreated, that setMenuVisibility reaches
 * onUserVisible only while resumed, and that destroyed fragments go to LeakCanaryHelper's
 * RefWatcher once one exists. LayoutFragment records its callbacks and reads its layout id from a
 * static field, and the shadowed RefWatcher collects what it is asked to watch in a static list.
 * setUp resets all of this static state, so no test sees another test's watcher, watched objects
 * or layout id.
 */
package com.norbelor.lib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norbelor.lib.LeakCanaryHelper;
import com.squareup.leakcanary.RefWatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric only shadows instrumented classes, so the leakcanary package must be instrumented
 * for the shadow to replace RefWatcher methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseFragmentTest.ShadowRefWatcher.class, instrumentedPackages = "com.squareup.leakcanary")
public class BaseFragmentTest {

    /** Records what the no-op watcher is handed. */
    @Implements(RefWatcher.class)
    public static class ShadowRefWatcher {
        /**
         * Filled in call order by watch and cleared in setUp. It is static because Robolectric,
         * not the test, creates the shadow instance.
         */
        static final List<Object> sWatched = new ArrayList<Object>();

        @Implementation
        public void watch(Object watchedReference) {
            sWatched.add(watchedReference);
        }
    }

    public static class LayoutFragment extends BaseFragment {
        /**
         * Static so a test can change it before the framework builds a fresh instance through the
         * no-argument constructor on recreation.
         */
        static int sLayoutResId = android.R.layout.simple_list_item_2;
        final List<Boolean> mUserVisible = new ArrayList<Boolean>();

        @Override
        protected int getLayoutResId() {
            return sLayoutResId;
        }

        @Override
        protected View getContentView() {
            // Reached when the layout id in force is 0, as the first test shows; the summary id
            // lets a test tell this view from an inflated one.
            TextView view = new TextView(getActivity());
            view.setId(android.R.id.summary);
            return view;
        }

        @Override
        protected void onUserVisible(boolean visible) {
            mUserVisible.add(visible);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears LeakCanaryHelper's static watcher by reflection, so getRefWatcher(activity)
        // returns null again until a test installs one.
        Field field = LeakCanaryHelper.class.getDeclaredField("sRefWatcher");
        field.setAccessible(true);
        field.set(null, null);
        ShadowRefWatcher.sWatched.clear();
        LayoutFragment.sLayoutResId = android.R.layout.simple_list_item_2;
    }

    /**
     * commitNow runs the transaction at once, so getView() is ready on return. The tag "f" lets
     * the recreation test find the restored fragment, and null args leave no layout argument.
     */
    private static LayoutFragment add(Activity activity, Bundle args) {
        LayoutFragment fragment = new LayoutFragment();
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commitNow();
        return fragment;
    }

    private static Bundle layoutArgs(int layoutResId) {
        Bundle args = new Bundle();
        args.putInt(BaseFragment.ARG_LAYOUT_RES_ID, layoutResId);
        return args;
    }

    @Test
    public void inflatesTheArgumentsLayoutElseItsOwnElseTheContentView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // simple_list_item_1 has a TextView as its root, so a TextView root shows the argument won
        // over the fragment's own simple_list_item_2.
        assertTrue(add(activity, layoutArgs(android.R.layout.simple_list_item_1)).getView() instanceof TextView);
        // Without arguments the fragment's own simple_list_item_2 is inflated, and that is the
        // layout holding text2.
        assertNotNull(add(activity, null).getView().findViewById(android.R.id.text2));
        LayoutFragment.sLayoutResId = 0;
        // With no argument and a layout id of 0, the view comes from getContentView.
        assertEquals(android.R.id.summary, add(activity, null).getView().getId());
    }

    @Test
    public void theLayoutIdSurvivesRecreation() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        add(controller.get(), null);
        // The id is changed before recreate, yet the restored fragment still has text2. So the
        // layout used before recreation is kept, not read again from getLayoutResId.
        LayoutFragment.sLayoutResId = android.R.layout.simple_list_item_1;
        controller.recreate();
        Fragment restored = controller.get().getFragmentManager().findFragmentByTag("f");
        assertNotNull(restored.getView().findViewById(android.R.id.text2));
    }

    @Test
    public void onUserVisibleFollowsTheMenuVisibilityWaitingForResume() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        LayoutFragment fragment = add(controller.get(), null);
        fragment.setMenuVisibility(false);
        fragment.setMenuVisibility(true);
        // While resumed, every call reaches onUserVisible in order, false included.
        assertEquals("[false, true]", fragment.mUserVisible.toString());

        controller.pause();
        fragment.setMenuVisibility(true);
        // While paused the call is held back, so the list still has only the two earlier entries.
        assertEquals(2, fragment.mUserVisible.size());
        controller.resume();
        // Resuming delivers the held value once.
        assertEquals("[false, true, true]", fragment.mUserVisible.toString());
    }

    @Test
    public void aDestroyedFragmentGoesToTheInstalledWatcher() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertNull(LeakCanaryHelper.getRefWatcher(activity));
        LayoutFragment unwatched = add(activity, null);
        activity.getFragmentManager().beginTransaction().remove(unwatched).commitNow();
        // With no watcher installed, removing a fragment reports nothing.
        assertTrue(ShadowRefWatcher.sWatched.isEmpty());

        // Passing true makes getRefWatcher return a watcher where the earlier call had none, and
        // install then hands back that same instance.
        RefWatcher watcher = LeakCanaryHelper.getRefWatcher(activity, true);
        assertNotNull(watcher);
        assertSame(watcher, LeakCanaryHelper.install(activity.getApplication()));
        LayoutFragment fragment = add(activity, null);
        // Destroying the activity destroys its fragment, which is handed to the watcher exactly
        // once.
        controller.destroy();
        assertEquals(1, ShadowRefWatcher.sWatched.size());
        assertSame(fragment, ShadowRefWatcher.sWatched.get(0));
    }
}
