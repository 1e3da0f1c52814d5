/*
 * Contract where isActive gates delivery and onCallback reports sender, result text and success.
 */
package com.telralor.game.master;

public interface CallbackListener {
    boolean isActive();
    /**
     * @param sender sender对象
     */
    void onCallback(Object sender, String result, boolean isSuccess);
}
