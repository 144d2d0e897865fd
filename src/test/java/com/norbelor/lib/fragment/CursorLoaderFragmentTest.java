/*
 * Tests CursorLoaderFragment through RowsFragment. RowsFragment builds a list (inside a
 * SwipeRefreshLayout or beside it), an empty view and one LoadingFooter. It loads a MatrixCursor
 * of sRows rows on the loader's background thread and reports sPageCount pages with page 1
 * current. Each test sets the static fields, starts the fragment on an activity and calls
 * awaitLoads, which counts onLoadFinished calls while idling the main looper. The tests then check
 * the adapter, the footer, item clicks, load-more requests on scroll, and how refreshing drives
 * the swipe layout. A refresh restarts the loader, so the next load rereads the statics.
 */
package com.norbelor.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.lib.view.ILoadingFooter;
import com.norbelor.lib.view.LoadingFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CursorLoaderFragmentTest {

    public static class RowsFragment extends CursorLoaderFragment {
        /**
         * Volatile because loadInBackground reads these on the loader's thread after the test has
         * set them.
         */
        static volatile int sRows = 3;
        static volatile int sPageCount = 2;
        static volatile boolean sOutsideSwipe;
        /**
         * Bumped after each finished load; awaitLoads polls it.
         */
        volatile int mLoads;
        int mLoadMoreCalls;
        String mClicked;
        LoadingFooter mLoadingFooter;

        @Override
        protected int getLayoutResId() {
            return 0;
        }

        @Override
        protected View getContentView() {
            Context context = getActivity();
            // The list goes into the swipe layout unless sOutsideSwipe puts it straight into the
            // root, which leaves the swipe layout empty. The empty view sits beside them and shows
            // when no rows load.
            FrameLayout root = new FrameLayout(context);
            SwipeRefreshLayout swipe = new SwipeRefreshLayout(context);
            ListView list = new ListView(context);
            list.setId(android.R.id.list);
            (sOutsideSwipe ? root : swipe).addView(list);
            root.addView(swipe);
            TextView empty = new TextView(context);
            empty.setId(android.R.id.empty);
            root.addView(empty);
            return root;
        }

        @Override
        protected CursorLoader createCursorLoader(int id, Bundle args) {
            // Each load builds a new cursor. "_id" is the row id column CursorAdapter requires,
            // and row i holds id i and name "row i".
            return new CursorLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {
                    MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
                    for (int i = 0; i < sRows; i++) {
                        cursor.addRow(new Object[] {i, "row " + i});
                    }
                    return cursor;
                }
            };
        }

        @Override
        public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
            // super runs first, so the adapter and footer are updated before mLoads tells
            // awaitLoads the load is done.
            super.onLoadFinished(loader, data);
            mLoads++;
        }

        @Override
        protected boolean isLoadingMoreEnabled() {
            return true;
        }

        @Override
        protected int getFooterViewCount() {
            return 1;
        }

        @Override
        protected View getFooterView(int index) {
            // Kept so tests can check the footer's children and state.
            return mLoadingFooter = new LoadingFooter(getActivity());
        }

        @Override
        protected void onLoadMore() {
            super.onLoadMore();
            mLoadMoreCalls++;
        }

        @Override
        protected void onItemClicked(Cursor cursor) {
            mClicked = cursor.getString(1);
        }

        @Override
        protected int calcPageCount(Cursor cursor) {
            // With 2 pages and page 1 current there is more to load, so the footer shows and
            // load-more is allowed; with 1 page there is nothing more.
            return sPageCount;
        }

        @Override
        protected int calcPageNo(Cursor cursor) {
            return 1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(1));
        }

        @Override
        public void onRefresh() {
            // Restarting runs loadInBackground again, which picks up any new sRows.
            restartLoader();
        }
    }

    /**
     * Polls up to 500 times at 10 ms, idling the main looper so the loader's result gets
     * delivered. The exact count check then fails on missing loads and on extra loads alike.
     */
    private static void awaitLoads(RowsFragment fragment, int loads) throws InterruptedException {
        for (int i = 0; i < 500 && (fragment.mLoads < loads); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(loads, fragment.mLoads);
    }

    /** The fragment on an activity, with its first load of rows out of two pages done. */
    private static RowsFragment start(int rows, boolean outsideSwipe) throws InterruptedException {
        // Set before the fragment exists so its first load uses them. sPageCount is reset because
        // a test lowers it.
        RowsFragment.sOutsideSwipe = outsideSwipe;
        RowsFragment.sRows = rows;
        RowsFragment.sPageCount = 2;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RowsFragment fragment = new RowsFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        awaitLoads(fragment, 1);
        return fragment;
    }

    @Test
    public void fillsTheListPagesWithTheFooterAndHandsClicksOn() throws Exception {
        RowsFragment fragment = start(3, false);

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The adapter holds only the three cursor rows; the footer belongs to the list, not the
        // adapter.
        assertEquals(3, fragment.getAdapter().getCount());
        assertEquals(1, fragment.mLoadingFooter.getChildCount());
        // Page 1 of 2, so the footer shows one child in its loading state.
        assertEquals(ILoadingFooter.State.LOADING, fragment.mLoadingFooter.getState());
        View row = fragment.getAdapter().getView(1, null, list);
        assertEquals("row 1", ((TextView) row).getText().toString());
        // Clicking position 1 moves the cursor to row 1, and its name column reaches
        // onItemClicked.
        list.performItemClick(row, 1, 1);
        assertEquals("row 1", fragment.mClicked);

        // Coming to rest at the end asks for more once, until the load has finished
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, fragment.mLoadMoreCalls);

        // One page with no rows, so after this refresh there is nothing further to load.
        RowsFragment.sPageCount = 1;
        RowsFragment.sRows = 0;
        fragment.onRefresh();
        awaitLoads(fragment, 2);
        assertEquals(0, fragment.getAdapter().getCount());
        // With no further page the footer drops its child and the empty view shows.
        assertEquals(0, fragment.mLoadingFooter.getChildCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(android.R.id.empty).getVisibility());
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Still one call, because the last page was reached and coming to rest at the end asks for
        // nothing.
        assertEquals(1, fragment.mLoadMoreCalls);
    }

    @Test
    public void refreshingDrivesTheSwipeLayoutAndHoldsBackLoadingMore() throws Exception {
        RowsFragment fragment = start(1, false);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The fragment's mSwipeRefreshLayout is the list's own parent. After the first load it is
        // expected to be disabled.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        assertSame(swipe, fragment.mSwipeRefreshLayout);
        assertFalse(swipe.isEnabled());

        fragment.startRefreshing();
        assertTrue(swipe.isRefreshing());
        // No load-more is requested while a refresh runs.
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, fragment.mLoadMoreCalls);
        fragment.stopRefreshing();
        assertFalse(swipe.isRefreshing());

        fragment.startRefreshing();
        fragment.onRefresh();
        awaitLoads(fragment, 2);
        // A finished load ends the refresh by itself, with no stopRefreshing call.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aListOutsideASwipeLayoutAlsoLoadsMore() throws Exception {
        // The list sits in the root, outside the swipe layout, yet coming to rest at the end still
        // requests the next page.
        RowsFragment fragment = start(3, true);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, fragment.mLoadMoreCalls);
    }
}
