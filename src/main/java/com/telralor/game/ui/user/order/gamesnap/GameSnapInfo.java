/*
 * Pairs an upload image list with per-slot screenshot items; clear() empties both together.
 */
package com.telralor.game.ui.user.order.gamesnap;

import com.telralor.game.master.ImageUploadQueue;

import java.util.Vector;

public class GameSnapInfo extends ImageUploadQueue.ImageList  {
    public Vector<ScreenshotItem> snaps = new Vector<>();

    @Override
    public void clear() {
        super.clear();
        snaps.clear();
    }

    public static class ScreenshotItem {
        /**
         * The fields start as empty strings rather than null, because callers compare them and
         * check their length directly.
         */
        String title = "";
        String picId = "";
        String picUrl = "";
    }
}
