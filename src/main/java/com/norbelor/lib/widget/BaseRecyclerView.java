/*
 * A RecyclerView that, while the user drags it, asks its parent not to intercept touches and
 * disables the nearest enclosing SwipeRefreshLayout, then restores both once scrolling goes idle.
 * On attach it walks up the parent chain to find that SwipeRefreshLayout and widens the touch slop
 * through reflection; on detach it drops the reference. When a SnappyLinearLayoutManager is set,
 * each touch also goes to a lazily built GestureDetector that hands fling velocities to the layout
 * manager and zeroes them on every down. Exceptions from the scroll-state and superclass touch
 * handling are swallowed.
 */
package com.norbelor.lib.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.norbelor.lib.util.ResUtils;

import java.lang.reflect.Field;

public class BaseRecyclerView extends RecyclerView {

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @Nullable private GestureDetector mGestureDetector;
    /**
     * Non-null only while the current layout manager is a SnappyLinearLayoutManager; null turns
     * off fling tracking in onTouchEvent.
     */
    SnappyLinearLayoutManager mLayoutManager;

    private boolean mShouldDisallowInterceptTouchEventInParent = true;
    private boolean mScrollLikeGooglePlay = true;

    public BaseRecyclerView(Context context) {
        this(context, null);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Any other layout manager resets this to null, so a previously set snappy manager is not
        // fed velocities any more.
        mLayoutManager = layout instanceof SnappyLinearLayoutManager
                ? (SnappyLinearLayoutManager)layout : null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // After requestDisableInterceptTouchEventInParent(false), scroll-state changes touch
        // neither the parent nor the swipe layout.
        if (!mShouldDisallowInterceptTouchEventInParent) {
            return;
        }

        // getParent() can be null when the view is not attached, and the catch absorbs whatever
        // that throws. SCROLL_STATE_SETTLING matches neither branch, so refresh stays disabled
        // from the drag until the list reaches idle.
        try {
            if (state == SCROLL_STATE_DRAGGING) {
                getParent().requestDisallowInterceptTouchEvent(true);
                if (null != mSwipeRefreshLayout)
                    mSwipeRefreshLayout.setEnabled(false);
            } else if (state == SCROLL_STATE_IDLE) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (null != mSwipeRefreshLayout)
                    mSwipeRefreshLayout.setEnabled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    public void setScrollingTouchSlop(int slopConstant) {
        try {
            // Reads the mTouchSlop field declared on the direct superclass of the runtime class
            // and overwrites it. Any failure only logs a warning and leaves the slop unchanged.
            Field field = getClass().getSuperclass().getDeclaredField("mTouchSlop");
            field.setAccessible(true);
            field.set(this, slopConstant);
        } catch (Throwable e) {
            Log.w(BaseRecyclerView.class.getSimpleName(), "Filed mTouchSlop not found!");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 获取SwipeRefreshLayout对象
        ViewParent parent = null;
        // The first pass takes the direct parent and later passes climb one level. The loop stops
        // at the first SwipeRefreshLayout, or at null when the chain ends, so the field is null
        // when there is no such ancestor.
        do {
            parent = parent == null ? getParent() : parent.getParent();
        } while (parent != null && !(parent instanceof SwipeRefreshLayout));

        mSwipeRefreshLayout = (SwipeRefreshLayout)parent;
        // The slop is reset to 14dp converted to pixels on every attach.
        setScrollingTouchSlop(ResUtils.dpToPx(getContext(), 14.0F));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The next attach searches the hierarchy again, so a view moved under a different parent
        // finds the new layout.
        mSwipeRefreshLayout = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mScrollLikeGooglePlay && null != mLayoutManager) {
            // Built on the first touch only, and reused after that.
            if (null == mGestureDetector) {
                mGestureDetector = new GestureDetector(
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent e) {
                                // Each down clears the old velocities, so a drag that ends without
                                // a fling passes zero velocities rather than the previous fling's.
                                mLayoutManager.setFlingVelocities(0, 0);
                                return super.onDown(e);
                            }

                            @Override
                            public boolean onFling(
                                    MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                mLayoutManager.setFlingVelocities(velocityX, velocityY);
                                return super.onFling(e1, e2, velocityX, velocityY);
                            }
                        });
            }

            // The detector sees the event before RecyclerView does, and its result is ignored, so
            // it never consumes the event.
            mGestureDetector.onTouchEvent(e);
        }

        // An exception in RecyclerView's own handling is logged, and the event is reported as not
        // handled.
        try {
            return super.onTouchEvent(e);
        } catch (Throwable ignored) {
            Log.w(RecyclerView.class.getSimpleName(), "Exception in onTouchEvent()", ignored);
        }
        return false;
    }

    public void requestDisableInterceptTouchEventInParent(boolean disallowIntercept) {
        mShouldDisallowInterceptTouchEventInParent = disallowIntercept;
    }

    public void requestScrollLikeGooglePlay(boolean scrollLikeGooglePlay) {
        mScrollLikeGooglePlay = scrollLikeGooglePlay;
    }
}
