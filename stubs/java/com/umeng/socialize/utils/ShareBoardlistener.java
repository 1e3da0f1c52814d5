// Stands in for the Umeng share SDK (can't be had here): the share board's click listener.
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {

    void onclick(SnsPlatform platform, SHARE_MEDIA media);
}
