package com.telralor.game.master.mallitems;

/**
 * 子页面完成操作后通知上一级页面刷新数据
 */
public interface BidListener {
    /**
     * Returns false once the receiving page is gone; callers skip the notification then.
     */
    boolean isActive();

    /**
     * @param pageClass 完成操作的子页面
     */
    void onSubPageFinished(Class<?> pageClass);
}
