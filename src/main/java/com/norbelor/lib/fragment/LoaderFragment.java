/*
 * List fragment that drives a Loader through the activity's LoaderManager, reporting back through
 * LoaderCallbacks. The layout must contain a ListView with id android.R.id.list; setupContentView
 * finds it, an optional empty view and a parent SwipeRefreshLayout. Later, onActivityCreated adds
 * headers and footers, sets the adapter and starts the loader. Paging and the loading-more flag
 * are shared with subclasses, which fill them from load results. The loader id and page size
 * survive recreation through saved state.
 */
package com.norbelor.lib.fragment;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norbelor.lib.view.ILoadingFooter;

public abstract class LoaderFragment<D> extends BaseFragment implements
		LoaderManager.LoaderCallbacks<D>, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	
	private static final String TAG = LoaderFragment.class.getSimpleName();

    public static final String ARG_PAGE_SIZE = "pageSize";
    public static final String ARG_LOADER_ID = "loaderId";

    public static final int DEFAULT_PAGE_SIZE = 20;

    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Default id derived from this instance; replaced by saved state or by a nonzero getLoaderId.
     */
    protected int mLoaderId = Math.abs(this.hashCode());

    protected int mPageSize = DEFAULT_PAGE_SIZE;

	/**
	 * Both start at 1, so the footer stays hidden until a subclass computes real paging.
	 */
	protected int mPageNo = 1;
    protected int mPageCount = 1;

    protected boolean mIsLoadingMore;

    protected ILoadingFooter mFooter;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState, int state) {
        super.onRestoreInstanceState(savedInstanceState, state);

        if (null == savedInstanceState) {
            return;
        }
        // Missing keys keep the current values, so arguments without them leave the defaults.
        mLoaderId = savedInstanceState.getInt(ARG_LOADER_ID, mLoaderId);
        mPageSize = savedInstanceState.getInt(ARG_PAGE_SIZE, mPageSize);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_LOADER_ID, mLoaderId);
        outState.putInt(ARG_PAGE_SIZE, mPageSize);
    }

    @Override
    @CallSuper
    protected void setupContentView(View contentView) {
        super.setupContentView(contentView);

        // Must be found, since the next line dereferences it.
        mListView = contentView.findViewById(android.R.id.list);
        // Row clicks reach onItemClick, which subclasses such as CursorLoaderFragment handle.
        mListView.setOnItemClickListener(this);

        View emptyView = contentView.findViewById(android.R.id.empty);
        if (null != emptyView) {
            mListView.setEmptyView(emptyView);
        }

        // Pull-to-refresh is wired only when the swipe layout is the list's direct parent.
        if (mListView.getParent() instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout)mListView.getParent();
            if (null != mSwipeRefreshLayout) {
                mSwipeRefreshLayout.setOnRefreshListener(this);
                setupSwipeRefreshLayout();
            }
        }
    }

    protected void setupSwipeRefreshLayout() {
        // Disabled by default; subclasses override this to enable pull-to-refresh.
        mSwipeRefreshLayout.setEnabled(false);
    }

	@Override
	public void onDestroy() {
		// Stops the loader before the list and its adapter are released.
		getLoaderManager().destroyLoader(mLoaderId);
		
		if (null != mListView) {
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Headers and footers are added before the adapter is set.
            for (int i = 0, n = getHeaderViewCount(); i < n; i++) {
                mListView.addHeaderView(getHeaderView(i));
            }
            int footerCount = getFooterViewCount();
            int i = 0;
            // With three footers, indices 0 and 1 are added here and index 2 below; with none,
            // both blocks are skipped.
            for (; i < footerCount - 1; i++) {
                mListView.addFooterView(getFooterView(i));
            }
            // The last footer may be the loading footer
            if (i < footerCount) {
                View footerView = getFooterView(i);
                if (footerView instanceof ILoadingFooter) {
                    mFooter = (ILoadingFooter) footerView;
                }
                mListView.addFooterView(footerView);
            }
            mListView.setAdapter(createAdapter());

            int loaderId = getLoaderId();
            // A nonzero subclass id takes precedence over the restored or default id.
            if (0 != loaderId) {
                mLoaderId = loaderId;
            }

            LoaderManager loaderManager = getLoaderManager();
            // Reuses an existing loader with this id after recreation instead of starting a new
            // load.
            loaderManager.initLoader(mLoaderId, null, this);
        } catch (Throwable e) {
        }
	}

    @CallSuper
	@Override
	public void onLoadFinished(Loader<D> loader, D data) {
		if (mIsLoadingMore) {
			mIsLoadingMore = false;
		}

        stopRefreshing();
	}

    @CallSuper
    protected void onLoadMore() {
        // The flag stays set until onLoadFinished clears it, which blocks further load-more
        // triggers.
        mIsLoadingMore = true;
    }

	public void startRefreshing() {
		if (null != mSwipeRefreshLayout && !mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
	}

    public void startRefreshingAsync() {
        // Dereferences the swipe layout directly, so it must exist; posting defers the change
        // until the view's queue runs.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                startRefreshing();
            }
        });
    }

	public void stopRefreshing() {
		if (null != mSwipeRefreshLayout && mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

    public void stopRefreshingAsync() {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
            }
        });
    }
	
	public int getPageSize() {
		return mPageSize;
	}
	
	public int getPageNo() {
		return mPageNo;
	}
	
	public int getPageCount() {
		return mPageCount;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    protected int getLoaderId() {
        return 0;
    }

	protected abstract ListAdapter createAdapter();

    public abstract ListAdapter getAdapter();

    protected void restartLoader() {
        LoaderManager loaderManager = getLoaderManager();
        // Discards the current loader's data and reloads under the same id.
        loaderManager.restartLoader(mLoaderId, null, this);
    }

    protected int getFooterViewCount() {
        return 0;
    }

    protected View getFooterView(int index) {
        return null;
    }

    protected int getHeaderViewCount() {
        return 0;
    }

    protected View getHeaderView(int index) {
        return null;
    }
}
