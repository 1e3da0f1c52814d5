/*
 * Receives the outcome of a publish request, and isActive tells the sender whether to still
 * deliver it.
 */
package com.telralor.game.master.publish;

public interface  PublishListener {
    public void onComplete(Object sender);
    public void onResponse(Object sender, boolean is_success, String json_str);
    public boolean isActive();
}
