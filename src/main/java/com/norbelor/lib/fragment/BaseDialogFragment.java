/*
 * Base for dialog fragments that are created reflectively from a class and shown through the
 * activity's fragment manager. Subclasses build the dialog in createDialog, and an optional
 * listener passed to show gets the dialog before it is returned to the framework. Every show
 * overload ends in the tag-based show, which removes any earlier fragment with the same tag in the
 * same transaction.
 */
package com.norbelor.lib.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public abstract class BaseDialogFragment extends DialogFragment {
    protected static final String TAG = BaseDialogFragment.class.getSimpleName();
    protected static final String DIALOG_FRAGMENT_TAG = "dialog_fragment";

    /**
     * Set only by the class-based show before the fragment is shown, so onCreateDialog can see it.
     */
    protected OnPrepareDialogListener mListener;

    public interface OnPrepareDialogListener {
        void onPrepare(DialogFragment fragment, Dialog dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any throwable from the superclass is swallowed.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Throwable e) {
        }
    }

    /**
     * Final so the listener hook always runs after the subclass builds its dialog.
     */
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog(savedInstanceState);
        if (null != mListener) {
            mListener.onPrepare(this, dialog);
        }
        return dialog;
    }

    protected abstract Dialog createDialog(Bundle savedInstanceState);

    public static <T extends BaseDialogFragment> DialogFragment show(Activity activity, Class<T> clazz,
                                                                     boolean addToBackStack) {
        return show(activity, clazz, addToBackStack, null);
    }

    public static <T extends BaseDialogFragment> DialogFragment show(Activity activity, Class<T> clazz) {
        return show(activity, clazz, false);
    }
    
    public static <T extends BaseDialogFragment> DialogFragment show(Activity activity, Class<T> clazz, OnPrepareDialogListener listener) {
        return show(activity, clazz, false, listener);
    }
    
    public static <T extends BaseDialogFragment> DialogFragment show(Activity activity, Class<T> clazz,
                                                                     boolean addToBackStack, OnPrepareDialogListener listener) {
        try {
            // Needs a public no-argument constructor; any failure here or while showing makes the
            // method return null instead of throwing.
            BaseDialogFragment df = clazz.newInstance();

            if (null != listener) {
                df.mListener = listener;
            }

            // All class-based shows share one tag, so showing a second dialog replaces the first.
            show(activity, df, DIALOG_FRAGMENT_TAG, addToBackStack);

            return df;
        } catch (Throwable e) {
            return null;
        }
    }


    public static void show(Activity activity, DialogFragment df, String tag, boolean addToBackStack) {
        FragmentManager fm = activity.getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            // Done in the same transaction as the show, so the old and new fragments never coexist
            // under one tag.
            ft.remove(prev);
        }
        if (addToBackStack) {
            // Lets the back key pop this transaction and dismiss the dialog.
            ft.addToBackStack(null);
        }

        df.show(ft, tag);
    }
}
