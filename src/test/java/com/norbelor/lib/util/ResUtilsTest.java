/*
 * Robolectric tests for the ResUtils helpers. They cover converting between dp and pixels, reading
 * the status and navigation bar heights from the framework's own dimens, and looking up this
 * library's resources by name. The density tests pin the xxhdpi qualifier, which makes the scale
 * 3, so every expected pixel count is a plain multiple.
 */
package com.norbelor.lib.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.norbelor.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ResUtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "xxhdpi")
    public void convertsBetweenDpAndPx() {
        // At scale 3, 10 dp is 30 px. 5 px is 1.67 dp, which comes back as 2, so pxToDp rounds
        // rather than truncates.
        assertEquals(30, ResUtils.dpToPx(mContext, 10));
        assertEquals(2, ResUtils.pxToDp(mContext, 5));
        // The float overload takes the scale directly, so 1.5 times 10 gives 15.
        assertEquals(15, ResUtils.dpToPx(1.5f, 10));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void statusBarHeightComesFromTheFrameworkElse24Dp() {
        Resources res = mContext.getResources();
        // This reads the same framework dimen the helper should use, so the expected height
        // follows whatever the Robolectric framework resources define.
        int framework = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(framework > 0);
        assertEquals(framework, ResUtils.getStatusBarHeight(mContext));

        // This Resources answers 0 to every getIdentifier call, so the framework dimen looks
        // missing and the helper must take its fallback path.
        final Resources blind = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return 0;
            }
        };
        Context context = new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                return blind;
            }
        };
        // The fallback is 24 dp, which at scale 3 is 72 px.
        assertEquals(72, ResUtils.getStatusBarHeight(context));
    }

    @Test
    public void navigationBarHeightFollowsTheConfigAndOrientation() {
        Resources res = mContext.getResources();
        boolean shown = res.getBoolean(res.getIdentifier("config_showNavigationBar", "bool", "android"));
        int portrait = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"));
        // If the framework config hides the navigation bar, the helper must report 0. Otherwise
        // the default portrait configuration makes the portrait dimen the expected value.
        assertEquals(shown ? portrait : 0, ResUtils.getNavigationBarHeight(mContext));
    }

    @Test
    public void findsThisLibrarysResourcesByName() {
        String name = "abc_action_bar_home_description";
        assertEquals(R.string.abc_action_bar_home_description, ResUtils.getStringId(mContext, name));
        assertEquals(R.id.fragment_container, ResUtils.getIdentifier(mContext, "id", "fragment_container"));
        assertEquals(mContext.getString(R.string.abc_action_bar_home_description), ResUtils.getString(mContext, name));
        // A name with no resource gives id 0, but getString on the same name throws instead.
        assertEquals(0, ResUtils.getStringId(mContext, "no_such_string"));
        try {
            ResUtils.getString(mContext, "no_such_string");
            fail();
        } catch (Resources.NotFoundException expected) {
        }
    }
}
