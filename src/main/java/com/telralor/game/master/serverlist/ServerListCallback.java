/*
 * Callback contract for ServerListInfo: isActive gates delivery, and onResult reports whether
 * loading succeeded.
 */
package com.telralor.game.master.serverlist;

public interface ServerListCallback {
    public boolean isActive();
    public void onResult(Object sender, boolean success);
}
