/*
 * Base for list fragments that load data page by page as the user scrolls. The fragment is the
 * list's scroll listener. A touch scroll arms userScrolled; when the last item is visible and
 * isLoading is false, onScroll disarms it and calls fetchNextPage. fetchNextPage shows the
 * progress footer and calls the subclass's startDownload, but only while mPage does not exceed
 * mLimitPages. The paging counters are kept across recreation through the instance-state bundle.
 */
package ru.dorsania.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

abstract public class BaseListFragment extends BaseFragment implements AbsListView.OnScrollListener {

    /**
     * Footer view inflated in onCreate only when still null, so repeated onCreate calls on one
     * instance reuse the same view.
     */
    protected View mProgressView;

    protected int mTotalItemsCount = 0;
    protected int mLimitPages = 0;
    /**
     * mLimitPages starts at 0 and mPage at 1, so nothing loads until a limit of at least 1 is set;
     * e.g. mPage 3 with limit 3 still loads, mPage 4 stops.
     */
    protected int mPage = 1;

    /**
     * Set only by a touch-driven scroll, so onScroll calls from layout or programmatic scrolling
     * can't start a fetch.
     */
    private boolean userScrolled = false;
    /**
     * Read here to block a second fetch while one runs; this class never sets it, so the
     * subclass's download code owns it.
     */
    protected boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so a bundle without these entries leaves mPage
            // at 0, not 1.
            mTotalItemsCount = savedInstanceState.getInt("totalItemsCount");
            mLimitPages = savedInstanceState.getInt("limitPages");
            mPage = savedInstanceState.getInt("page");
        }

        if (mProgressView == null) {
            // A null parent means the XML root's layout params are not applied and the view is
            // attached nowhere here.
            mProgressView = getActivity().getLayoutInflater().inflate(R.layout.item_list_hud, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putInt("totalItemsCount", mTotalItemsCount);
        outState.putInt("limitPages", mLimitPages);
        outState.putInt("page", mPage);
    }

    protected void showProgressView() {
        if (mProgressView != null) {
            DLog.d(LOG_TAG, "showProgressView()");
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressView() {
        if (mProgressView != null) {
            DLog.d(LOG_TAG, "hideProgressView()");
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as hideProgressView, minus the log line.
     */
    private void goneProgressView() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            userScrolled = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the user has scrolled to the end of the list
        if (userScrolled && !isLoading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
            // Cleared before fetching, so the next page needs a fresh touch scroll instead of
            // firing on every further onScroll at the end.
            userScrolled = false;
            fetchNextPage();
        }
    }

    protected void fetchNextPage() {
        if (mPage <= mLimitPages) {
            showProgressView();
            startDownload();
        }
    }

    /**
     * Redeclared abstract, so each concrete subclass must supply the download that fetchNextPage
     * starts right after showing the footer.
     */
    @Override
    abstract protected void startDownload();

    /**
     * Back to start values; isLoading and userScrolled are left as they are.
     */
    protected void resetListView() {
        mPage = 1;
        mTotalItemsCount = 0;
        mLimitPages = 0;
    }

}
