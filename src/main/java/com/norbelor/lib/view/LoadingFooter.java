/*
 * Shows a loading indicator at the foot of a list by adding its content view as a child and hides
 * it by removing that child, with mIsVisible tracking which. The content view is inflated when
 * getLayoutResId returns a positive id and otherwise built as a ball-wave progress view from the
 * given colors. setState shows only for LOADING and hides for every other state.
 */
package com.norbelor.lib.view;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.norbelor.lib.app.ProgressDialog;
import com.norbelor.lib.graphics.drawable.BallWaveDrawable;

public class LoadingFooter extends LinearLayout implements ILoadingFooter {

    private static final String TAG = LoadingFooter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * True while mContentView is attached as a child.
     */
    private boolean mIsVisible;

    /**
     * Read only when the content view is generated in the constructor; setColorSchemeColors
     * afterwards does not change a view already built.
     */
    private int[] mColors;

    private View mContentView;

    public LoadingFooter(Context context, @ColorInt int... colors) {
        super(context);
        mColors = colors;
        // init runs inside the constructor, so overrides of getLayoutResId and the content view
        // hooks run before subclass fields are set.
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean isLoading() {
        return !mIsVisible;
    }

    @Override
    public void onError(String text) {

    }

    @Override
    public void onLoadingFinish(boolean hasMore) {
        if (hasMore) {
            // More pages keep the indicator showing; no more pages remove it.
            if (!mIsVisible) {
                show();
            }
        } else {
            if (mIsVisible) {
                hide();
            }
        }
    }

    @Override
    public void setState(State state) {
        switch (state) {
            case NORMAL:
                hide();
                break;
            case LOADING:
                show();
                break;
            case END:
                hide();
                break;
            case ERROR:
                hide();
                break;
        }
    }

    @Override
    public State getState() {
        // Shown means loading; isLoading answers the other way for the list's load-more check
        return mIsVisible ? State.LOADING : State.NORMAL;
    }

    public void setColorSchemeColors(@ColorInt int... colors) {
        mColors = colors;
    }

    public void toggleVisibility() {
        if (mIsVisible) {
            internalHide();
        } else {
            internalShow();
        }
    }

    public void show() {
        // The guard keeps the same child from being added twice, which addView rejects.
        if (!mIsVisible) {
            internalShow();
        }
    }

    public void hide() {
        if (mIsVisible) {
            internalHide();
        }
    }

    protected int getLayoutResId() {
        return 0;
    }

    protected void generateContentView() {
        Context context = getContext();
        mContentView = ProgressDialog.generateProgressView(context,
                BallWaveDrawable.newInstance(context, mColors), null);
        mContentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected void setupContentView() {

    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // AbsListView params so the footer can sit in a list as a full-width row.
        ViewGroup.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        int resId = getLayoutResId();
        // Zero, the default, means no layout resource, so the indicator is generated instead.
        if (resId > 0) {
            mContentView = ViewUtils.inflate(context, resId, this, true);
            setupContentView();
        } else {
            generateContentView();
        }
    }

    private void internalShow() {
        mIsVisible = true;
        addView(mContentView);
    }

    private void internalHide() {
        mIsVisible = false;
        removeView(mContentView);
    }
}
