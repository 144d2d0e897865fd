/*
 * Snaps a LinearLayoutManager's list to item edges. The caller passes in each fling's velocities.
 * When scrolling goes idle, onScrollStateChanged measures how much of the first visible item is
 * scrolled off, then smooth-scrolls either to hide it fully or to show it fully. mRecyclerView,
 * kept while attached, is what receives that scroll.
 */
package com.norbelor.lib.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lines the list up on an item boundary whenever a scroll comes to rest: toward the last fling's
 * direction when there was one, else to the nearer boundary.
 */
public class SnappyLinearLayoutManager extends LinearLayoutManager {

    private float mVelocityX;
    private float mVelocityY;
    private RecyclerView mRecyclerView;
    // The rest that follows our own snap scroll is not snapped again
    private boolean mSnapping;

    public SnappyLinearLayoutManager(Context context) {
        super(context);
    }

    public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * The finger's velocities, as a fling gives them; 0 and 0 for a drag with no fling.
     */
    public void setFlingVelocities(float velocityX, float velocityY) {
        mVelocityX = velocityX;
        mVelocityY = velocityY;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        mRecyclerView = null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Without an attached RecyclerView there is nothing to scroll, so no snap happens.
        if (RecyclerView.SCROLL_STATE_IDLE != state || null == mRecyclerView) {
            return;
        }
        if (mSnapping) {
            mSnapping = false;
            return;
        }
        final View first = findViewByPosition(findFirstVisibleItemPosition());
        if (null == first) {
            return;
        }
        final boolean vertical = VERTICAL == getOrientation();
        // How far the first item's start lies before the list's start, and the item's size
        final int hidden = vertical ? getPaddingTop() - getDecoratedTop(first)
                : getPaddingLeft() - getDecoratedLeft(first);
        final int size = vertical ? getDecoratedMeasuredHeight(first) : getDecoratedMeasuredWidth(first);
        // At 0 or less the item is already aligned, and at its full size it is wholly hidden;
        // neither needs a snap.
        if (hidden <= 0 || hidden >= size) {
            return;
        }
        // A finger moving up or left scrolls on toward the later items
        final float velocity = vertical ? mVelocityY : mVelocityX;
        // Without velocity the larger part wins: with size 200, 120 hidden goes forward 80, 60
        // hidden goes back 60, and exactly half goes forward.
        final boolean forward = 0 != velocity ? velocity < 0 : hidden * 2 >= size;
        final int distance = forward ? size - hidden : -hidden;
        // Set before scrolling so the idle state that ends this scroll returns early instead of
        // snapping again.
        mSnapping = true;
        mRecyclerView.smoothScrollBy(vertical ? 0 : distance, vertical ? distance : 0);
    }
}
