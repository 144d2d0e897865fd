/*
 * Robolectric tests for SnackbarUtils. They check that snackbars built from an activity, a
 * fragment or any view carry the given background, text and action colours and attach to the
 * expected parent. Each test starts a HostActivity through its full lifecycle so its views can be
 * found. The helpers below read the message view, compare colours, set an action to read its
 * colour, and show a snackbar to see where it was placed. Showing goes through the main looper, so
 * every check of a shown snackbar idles that looper first.
 */
package com.norbelor.lib.util;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbelor.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnackbarUtilsTest {
    private static final int BACK = 0xff102030;
    private static final int TEXT = 0xffeeeeee;
    private static final int ACTION = 0xffff8800;

    /** Declared in the tests' manifest with an AppCompat theme, which Snackbar needs. */
    public static class HostActivity extends Activity {
    }

    /**
     * Its view is a CoordinatorLayout, which a snackbar made on it can use as its parent. This
     * lets the anchor test tell the fragment's view apart from the activity's content frame.
     */
    public static class CoordinatedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new CoordinatorLayout(getActivity());
        }
    }

    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static TextView text(Snackbar snackbar) {
        // The message view is found by the design library's id inside the snackbar's own layout.
        return (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
    }

    private static void assertColors(Snackbar snackbar, String message) {
        assertEquals(message, text(snackbar).getText().toString());
        // The background must be a plain ColorDrawable, or this cast fails.
        assertEquals(BACK, ((ColorDrawable) snackbar.getView().getBackground()).getColor());
        assertEquals(TEXT, text(snackbar).getCurrentTextColor());
    }

    private static View shownParent(Snackbar snackbar) {
        snackbar.show();
        // Idling runs the queued show, so the snackbar's view has a parent by the time it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (View) snackbar.getView().getParent();
    }

    private static int actionColor(Snackbar snackbar) {
        // An action must be set before its button has a colour to read. The listener does nothing
        // because only the colour matters.
        snackbar.setAction("Undo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return ((TextView) snackbar.getView().findViewById(R.id.snackbar_action)).getCurrentTextColor();
    }

    @Test
    public void showsOnTheActivityWithItsColors() {
        SnackbarUtils.show(mActivity, "Saved", Snackbar.LENGTH_LONG, BACK, TEXT, ACTION);
        // Idle first so the shown snackbar's view is already in the content frame when it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View content = mActivity.findViewById(android.R.id.content);
        // The newest child of the content frame is the snackbar just shown, so it is taken from
        // the last index.
        View shown = ((ViewGroup) content).getChildAt(((ViewGroup) content).getChildCount() - 1);
        TextView message = (TextView) shown.findViewById(R.id.snackbar_text);
        assertEquals("Saved", message.getText().toString());
        assertEquals(TEXT, message.getCurrentTextColor());

        Snackbar snackbar = SnackbarUtils.make(mActivity, R.string.abc_action_bar_home_description,
                Snackbar.LENGTH_SHORT, BACK, TEXT, ACTION);
        assertColors(snackbar, mActivity.getString(R.string.abc_action_bar_home_description));
        assertEquals(ACTION, actionColor(snackbar));
        // An action colour of 0 leaves the action's colour as it was
        int plain = actionColor(SnackbarUtils.make(mActivity, "x", Snackbar.LENGTH_SHORT));
        assertEquals(plain, actionColor(SnackbarUtils.make(mActivity, "x", Snackbar.LENGTH_SHORT, BACK, TEXT, 0)));
    }

    @Test
    public void anchorsOnTheFragmentViewElseOnItsActivity() {
        Fragment withView = new CoordinatedFragment();
        Fragment withoutView = new Fragment();
        // commitNow attaches both fragments at once, so the view-bearing fragment has its view
        // before make is called. The second fragment is added by tag only and never gets a view.
        mActivity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, withView).add(withoutView, "headless").commitNow();

        Snackbar onView = SnackbarUtils.make(withView, "On view", Snackbar.LENGTH_SHORT, BACK, TEXT);
        assertColors(onView, "On view");
        assertSame(withView.getView(), shownParent(onView));

        // A fragment without a view falls back to its activity, so this snackbar lands in the
        // content frame.
        Snackbar onActivity = SnackbarUtils.make(withoutView, R.string.abc_action_bar_home_description,
                Snackbar.LENGTH_SHORT);
        assertSame(mActivity.findViewById(android.R.id.content), shownParent(onActivity));

        // Passing the fragment's view directly must anchor there as well, with all three colours
        // applied.
        Snackbar onAnyView = SnackbarUtils.make(withView.getView(), R.string.abc_action_bar_home_description,
                Snackbar.LENGTH_SHORT, BACK, TEXT, ACTION);
        assertColors(onAnyView, mActivity.getString(R.string.abc_action_bar_home_description));
        assertSame(withView.getView(), shownParent(onAnyView));
    }
}
