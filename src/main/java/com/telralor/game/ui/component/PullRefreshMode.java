package com.telralor.game.ui.component;

/**
 * 下拉刷新的方向
 */
public final class PullRefreshMode {

    /**
     * 正在进行的刷新：None 没有刷新；Up 在列表顶部下拉，从头重新加载；Down 在列表底部上拉（或滚动到底），
     * 加载更多。刷新结束（onRefreshComplete）后回到 None。
     */
    public enum OnRefreshListener {
        /**
         * None is the idle value; isRefreshing compares against it.
         */
        None, Up, Down
    }

    /**
     * Holds the enum only; no instances are made.
     */
    private PullRefreshMode() {
    }
}
