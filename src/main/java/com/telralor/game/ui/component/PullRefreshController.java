/*
 * Wraps a PullToRefreshListView for subclasses. Pulls and scroll-to-end events both reach the
 * abstract onRefresh with a direction, and the subclass must call onRefreshComplete when loading
 * ends. While a refresh runs, isRefreshing stays true. That blocks new pulls in the view and
 * automatic load-more here, so a missing onRefreshComplete stops both. Automatic load-more starts
 * a Down refresh through the view when scrolling stops at the last row, so it reaches onRefresh
 * the same way a pull does.
 */
package com.telralor.game.ui.component;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;

/**
 * 下拉刷新列表的控制器：子类在 onRefresh 里按方向加载数据，加载结束后调用 onRefreshComplete。
 * 默认可在顶部下拉刷新、在底部上拉加载更多，并在列表滚动到底时自动加载更多（setLoadMoreEnabled 关闭；DISABLED 模式下也不加载）。
 */
public abstract class PullRefreshController {

    private final PullToRefreshListView pullView;
    private boolean loadMoreEnabled = true;
    private int initialIndex = 0;

    public PullRefreshController(PullToRefreshListView pullView) {
        this(pullView, PullToRefreshConfig.PullMode.BOTH);
    }

    public PullRefreshController(PullToRefreshListView pullView, PullToRefreshConfig.PullMode mode) {
        this.pullView = pullView;
        // The mode is pushed to the view here because the view's own default is PULL_FROM_START,
        // while this constructor defaults to BOTH.
        pullView.setMode(mode);
        pullView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(PullRefreshMode.OnRefreshListener direction) {
                PullRefreshController.this.onRefresh(direction);
            }
        });
        pullView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checking only when scrolling stops avoids firing on every scroll frame while a
                // fling passes the end.
                if (scrollState == SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd(view);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * 开始刷新：Up 从头加载，Down 加载更多
     */
    public abstract void onRefresh(PullRefreshMode.OnRefreshListener direction);

    private void loadMoreIfAtEnd(AbsListView view) {
        ListAdapter adapter = getListView().getAdapter();
        // Load-more is skipped when turned off, in DISABLED mode, while a refresh already runs (so
        // only one load at a time), or when there are no rows to continue after.
        if (!loadMoreEnabled || pullView.getMode() == PullToRefreshConfig.PullMode.DISABLED
                || isRefreshing() || adapter == null || adapter.getCount() == 0) {
            return;
        }
        // The end is reached when the last row is visible: with 20 rows, last visible position 19
        // triggers.
        if (view.getLastVisiblePosition() >= view.getCount() - 1) {
            // Going through the view shows the footer tip, and the view's listener then calls
            // onRefresh(Down).
            pullView.setRefreshing(PullRefreshMode.OnRefreshListener.Down);
        }
    }

    public void setMode(PullToRefreshConfig.PullMode mode) {
        pullView.setMode(mode);
    }

    /**
     * 滚动到列表底部时是否自动加载更多
     */
    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    /**
     * 设置 adapter 后首先显示的行
     */
    public void setInitialIndex(int index) {
        this.initialIndex = index;
    }

    public void setAdapter(ListAdapter adapter) {
        ListView listView = getListView();
        listView.setAdapter(adapter);
        // Applied only for an index inside the rows: 5 with 3 rows is ignored, and 0 needs no
        // move. It is applied again on every setAdapter call.
        if (initialIndex > 0 && adapter != null && initialIndex < adapter.getCount()) {
            listView.setSelection(initialIndex);
        }
    }

    public ListView getListView() {
        return pullView.getRefreshableView();
    }

    public void setVisibility(int visibility) {
        pullView.setVisibility(visibility);
    }

    public boolean isRefreshing() {
        return pullView.isRefreshing();
    }

    /**
     * 当前刷新的方向，没有刷新时为 None
     */
    public PullRefreshMode.OnRefreshListener getRefreshMode() {
        return pullView.getRefreshDirection();
    }

    public void onRefreshComplete() {
        pullView.onRefreshComplete();
    }
}
