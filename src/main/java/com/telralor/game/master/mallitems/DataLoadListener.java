package com.telralor.game.master.mallitems;

/**
 * 列表加载结果的回调（BaseListLoader 及其子类使用）
 */
public interface DataLoadListener {
    /**
     * Returns false once the receiver is gone (page closed); the result is then dropped.
     */
    boolean isActive();

    /**
     * @param sender  发出通知的加载器
     * @param success 加载是否成功
     */
    void onDataLoaded(Object sender, boolean success);
}
