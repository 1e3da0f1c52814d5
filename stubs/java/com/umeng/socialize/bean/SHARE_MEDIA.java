// Stands in for the Umeng share SDK (can't be had here): the share platforms util.ShareHelper names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
