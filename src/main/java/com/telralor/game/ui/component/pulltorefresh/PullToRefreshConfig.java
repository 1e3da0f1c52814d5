/*
 * Defines which pull directions the list allows. PullToRefreshListView asks canPullDown and
 * canPullUp before starting a pull, so DISABLED allows neither.
 */
package com.telralor.game.ui.component.pulltorefresh;

/**
 * 下拉刷新列表的配置
 */
public final class PullToRefreshConfig {

    /**
     * 允许的拉动方向
     */
    public enum PullMode {
        /** 不能拉动 */
        DISABLED,
        /** 只能在顶部下拉刷新 */
        PULL_FROM_START,
        /** 顶部下拉刷新、底部上拉加载更多（PullRefreshController 的默认） */
        BOTH;

        boolean canPullDown() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullUp() {
            return this == BOTH;
        }
    }

    private PullToRefreshConfig() {
    }
}
