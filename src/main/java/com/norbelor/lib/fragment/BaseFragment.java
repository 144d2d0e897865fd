/*
 * Base fragment that picks its layout id from arguments or saved state, inflates it, and passes
 * the view to setupContentView. Saved state is offered to onRestoreInstanceState up to three
 * times, in onCreate, onCreateView and onActivityCreated, each time with a constant naming the
 * phase. Without saved state, the arguments bundle is treated as state. The fragment also reports
 * user visibility through onUserVisible, deferring a "visible" call until onResume when the menu
 * becomes visible before the fragment is resumed.
 */
package com.norbelor.lib.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbelor.lib.view.ViewUtils;

public abstract class BaseFragment extends LeakFreeFragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Phase codes passed to onRestoreInstanceState, so subclasses can restore only once or in a
     * chosen phase.
     */
    protected static final int INSTANCE_STATE_RESTORED_DURING_ON_CREATE = 1;
    protected static final int INSTANCE_STATE_RESTORED_DURING_ON_CREATE_VIEW = 2;
    protected static final int INSTANCE_STATE_RESTORED_DURING_ON_ACTIVITY_CREATED = 3;


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Cleared on every change, so a pending deferred call is dropped if the fragment is hidden
        // again before resuming.
        mCallOnUserVisibleOnResume = false;

        if (menuVisible) {
            if (isResumed()) {
                try {
                    // Exceptions from the subclass callback are swallowed here and below.
                    onUserVisible(true);
                } catch (Throwable e) {
                }
            } else {
                mCallOnUserVisibleOnResume = true;
            }
        } else {
            try {
                onUserVisible(false);
            } catch (Throwable e) {
            }
        }
    }
    
    public static final String ARG_LAYOUT_RES_ID = "layoutResId";

    protected int mLayoutResId;
    /**
     * True only when onCreate received saved state, not when it fell back to arguments.
     */
    protected boolean mIsRestored;

    private boolean mCallOnUserVisibleOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            mIsRestored = true;
            onRestoreInstanceState(savedInstanceState, INSTANCE_STATE_RESTORED_DURING_ON_CREATE);
        } else {
            mIsRestored = false;
            // Lets ARG_LAYOUT_RES_ID in the arguments choose the layout, since restore reads the
            // same key.
            onRestoreInstanceState(getArguments(), INSTANCE_STATE_RESTORED_DURING_ON_CREATE);
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the layout id across recreation even when it came from getLayoutResId.
        outState.putInt(ARG_LAYOUT_RES_ID, mLayoutResId);
    }

    /**
     * Do not override this, override getContentView() instead. This is just a helper to
     * call setupContentView as well as inflating
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // A null container means no view is created.
            return null;
        }

        Activity activity = getActivity();
        if (activity.isFinishing()) {
            return null;
        }

        if (null != savedInstanceState) {
            onRestoreInstanceState(savedInstanceState, INSTANCE_STATE_RESTORED_DURING_ON_CREATE_VIEW);
        }

        if (mLayoutResId <= 0) {
            // Only consulted when neither arguments nor saved state supplied a positive id.
            mLayoutResId = getLayoutResId();
        }

        // When no positive id exists, getContentView supplies the view; its default returns null,
        // so setupContentView then receives null.
        View view = mLayoutResId > 0 ?
                inflater.inflate(mLayoutResId, container, false) : getContentView();

        setupContentView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCallOnUserVisibleOnResume) {
            // Deferred once, so later resumes do not call it again
            mCallOnUserVisibleOnResume = false;
            try {
                onUserVisible(true);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != savedInstanceState) {
            onRestoreInstanceState(savedInstanceState, INSTANCE_STATE_RESTORED_DURING_ON_ACTIVITY_CREATED);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @CallSuper
    protected void onRestoreInstanceState(Bundle savedInstanceState, int state) {
        if (null == savedInstanceState) {
            return;
        }
        // Only fills an unset id, so the first source wins and later restore phases never
        // overwrite it.
        if (mLayoutResId == 0) {
            mLayoutResId = savedInstanceState.getInt(ARG_LAYOUT_RES_ID);
        }
    }

    protected void setupContentView(View contentView) {

    }

    protected abstract int getLayoutResId();

    protected View getContentView() {
        return null;
    }

    protected void onUserVisible(boolean visible) {
    	
    }
    
    public final <T extends View> T $(View parent, int id) {
        return ViewUtils.$(parent, id);
    }
}
