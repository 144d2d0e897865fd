/*
 * Tests BaseDialogFragment.show, which creates the given subclass from its class, lets an optional
 * listener prepare the dialog before it is shown, and adds the fragment under DIALOG_FRAGMENT_TAG
 * in place of any dialog already there. It returns null when the class can't be instantiated.
 */
package com.norbelor.lib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogFragmentTest {

    /**
     * The smallest concrete subclass: createDialog only has to supply the Dialog.
     */
    public static class MessageDialog extends BaseDialogFragment {
        @Override
        protected Dialog createDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setMessage("Hi").create();
        }
    }

    /** Can't be made: it has no constructor without arguments. */
    public static class UnmakeableDialog extends MessageDialog {
        /**
         * The only constructor takes an argument, so creating the fragment from its class fails
         * and show returns null.
         */
        public UnmakeableDialog(String required) {
        }
    }

    @Test
    public void showsTheDialogUnderItsTagAfterTheListenerSawItAndReplacesThePrevious() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> prepared = new ArrayList<String>();
        BaseDialogFragment.OnPrepareDialogListener listener = new BaseDialogFragment.OnPrepareDialogListener() {
            @Override
            public void onPrepare(DialogFragment fragment, Dialog dialog) {
                prepared.add(fragment.getClass().getSimpleName() + " showing=" + dialog.isShowing());
            }
        };

        DialogFragment first = BaseDialogFragment.show(activity, MessageDialog.class, listener);
        // The fragment transaction commits on the main looper, so the looper is idled before the
        // dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener ran once, and the dialog was not yet showing when it did.
        assertEquals("[MessageDialog showing=false]", prepared.toString());
        assertTrue(first.getDialog().isShowing());
        assertSame(first, activity.getFragmentManager().findFragmentByTag(BaseDialogFragment.DIALOG_FRAGMENT_TAG));

        // A second show without a listener replaces the first fragment under the same tag, removes
        // it from the activity, and does not call the earlier listener.
        DialogFragment second = BaseDialogFragment.show(activity, MessageDialog.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, activity.getFragmentManager().findFragmentByTag(BaseDialogFragment.DIALOG_FRAGMENT_TAG));
        assertFalse(first.isAdded());
        assertEquals(1, prepared.size());

        assertNull(BaseDialogFragment.show(activity, UnmakeableDialog.class));
    }
}
