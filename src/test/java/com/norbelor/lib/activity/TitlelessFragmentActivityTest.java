package com.norbelor.lib.activity;

import android.app.Fragment;
import android.content.Intent;

import com.norbelor.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TitlelessFragmentActivityTest {

    public static class HostActivity extends TitlelessFragmentActivity {
    }

    public static class HostedFragment extends Fragment {
    }

    @Test
    public void hostsTheFragmentNamedInTheMetaDataWithTheExtrasAsArguments() {
        Intent intent = new Intent().putExtra("greeting", "hello");
        ActivityController<HostActivity> controller =
                Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity activity = controller.get();

        Fragment fragment = activity.getCurrentFragment();
        assertTrue(fragment instanceof HostedFragment);
        assertEquals(R.id.fragment_container, fragment.getId());
        assertEquals("hello", fragment.getArguments().getString("greeting"));
        assertSame(fragment, activity.findFragmentByTag());
        assertFalse(activity.isFinishing());

        controller.destroy();
    }
}
