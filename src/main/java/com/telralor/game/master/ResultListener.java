package com.telralor.game.master;

/**
 * 操作结果回调
 */
public interface ResultListener {
    /**
     * Callers check this before touching UI state.
     */
    boolean isEnabled();
    void setBusy(boolean isBusy);
    void showResult(boolean success, String message);
}
