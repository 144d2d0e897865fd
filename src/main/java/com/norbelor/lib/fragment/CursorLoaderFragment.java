/*
 * Lists rows from a Cursor delivered by a CursorLoader, building row views through the abstract
 * newView and bindView. The loader is throttled, and each finished load swaps the cursor into the
 * adapter and recomputes paging from it. When loading more is enabled, reaching the end of the
 * list while idle calls onLoadMore, whose flag blocks repeat calls until the next load finishes.
 * The footer stays visible while the current page is below the page count.
 */
package com.norbelor.lib.fragment;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

public abstract class CursorLoaderFragment extends LoaderFragment<Cursor> implements AbsListView.OnScrollListener {
	
	private static final String TAG = CursorLoaderFragment.class.getSimpleName();

	protected CursorAdapter mAdapter;

	/**
	 * Forwards view creation and binding to the enclosing fragment's abstract methods.
	 */
	protected class MyAdapter extends CursorAdapter {
		/***
		 * The max count is only used when {@link #mHasPayload} is true.
		 */
		private boolean mHasPayload;
		private int mMaxCount;

		public MyAdapter(Context context, Cursor c) {
			super(context, c);
		}

		public MyAdapter(Context context, Cursor c, boolean hasPayload, int maxCount) {
			super(context, c);
			mHasPayload = hasPayload;
			mMaxCount = maxCount;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return CursorLoaderFragment.this.newView(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CursorLoaderFragment.this.bindView(view, context, cursor);
		}

		/***
		 * Leaves out the extra payload row when there are more rows than the max count.
		 */
		@Override
		public int getCount() {
            int n = super.getCount();
            // With a max count of 20, a 21-row cursor reports 20 and a 20-row cursor reports 20.
            // createAdapter uses the two-argument constructor, so this trimming is off there.
            return mHasPayload && n > mMaxCount ? n - 1 : n;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The list exists only after setupContentView ran; loading more is off by default, so no
		// scroll listener is attached unless a subclass enables it.
		if (isLoadingMoreEnabled() && null != mListView) {
			mListView.setOnScrollListener(this);
		}
	}
	
	@Override
	public void onDestroy() {
		if (null != mAdapter) {
			// Detaches the cursor before super destroys the loader, so the adapter never holds a
			// cursor the loader has closed.
			mAdapter.swapCursor(null);
			mAdapter = null;
			
		}
		super.onDestroy();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = createCursorLoader(id, args);
        // Re-queries caused by content changes are delivered at most once per 1500 ms.
        cursorLoader.setUpdateThrottle(1500);
        return cursorLoader;
	}
	
	protected abstract CursorLoader createCursorLoader(int id, Bundle args);
	
	@Override
    protected ListAdapter createAdapter() {
        mAdapter = new MyAdapter(getActivity(), null);
        return mAdapter;
    }
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Super clears the loading-more flag and stops the refresh spinner first.
        super.onLoadFinished(loader, data);

        mAdapter.swapCursor(data);

		if (null != data) {
			// Paging is only recomputed for a non-null cursor, so a null result keeps the previous
			// page values.
			mPageCount = calcPageCount(data);
			mPageNo = calcPageNo(data);
            setFooterVisibility();
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
        if (null != mAdapter) {
            // Drops the cursor the loader is about to release.
            mAdapter.swapCursor(null);
        }
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only acts when scrolling has stopped.
		if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE != scrollState) return;
		
		if (!mIsLoadingMore && (null == mSwipeRefreshLayout || !mSwipeRefreshLayout.isRefreshing())
			&& isLoadingMoreEnabled()
			&& (null == mFooter || !mFooter.isLoading())
				&& view.getLastVisiblePosition() >= view.getCount() - 1) {
			onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// CursorAdapter returns its cursor moved to the clicked row, so subclasses read the row
		// directly and must not keep the cursor.
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		onItemClicked(cursor);
	}

	protected abstract void onItemClicked(Cursor cursor);
	
    protected abstract int calcPageCount(Cursor cursor);

    protected abstract int calcPageNo(Cursor cursor);
	
	protected void setFooterVisibility() {
        if (null == mFooter) return;

		// With page 2 of 3 the footer shows; with page 3 of 3, or with loading more disabled, it
		// hides.
		boolean visible = (mPageNo < mPageCount) && isLoadingMoreEnabled();
        mFooter.onLoadingFinish(visible);
	}

    protected boolean isLoadingMoreEnabled() {
        return false;
    }

	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	public abstract void bindView(View view, Context context, Cursor cursor);
	
	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}
}
