/*
 * Contract for objects that can reload their own content on request.
 */
package com.telralor.game.master.serverpath;

public interface Refreshable {
    void refresh();
}
