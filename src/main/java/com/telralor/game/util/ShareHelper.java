/*
 * Opens the social share board for a set of platforms. When the user picks one, it builds and
 * sends a share with title, text, an optional image and a fixed target URL. ShareMedia describes
 * the image source as text, a drawable resource id or a file path, and becomes the library's image
 * object only at click time. When no share listener is given, toasts report success, failure or
 * cancel.
 */
package com.telralor.game.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telralor.game.chongnengbase.ToastUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareHelper {

    public static class ShareMedia {
        /**
         * 0 is a text value, 1 a resource id and 2 a file path; only the three factories below set
         * it, since the constructor is private.
         */
        private int type;
        private String value;
        private int resId;

        private ShareMedia() {
        }

        public static ShareMedia fromText(String url) {
            ShareMedia media = new ShareMedia();
            media.type = 0;
            media.value = url;
            return media;
        }

        public static ShareMedia fromResource(int resId) {
            ShareMedia media = new ShareMedia();
            media.type = 1;
            media.resId = resId;
            return media;
        }

        public static ShareMedia fromFile(String filePath) {
            ShareMedia media = new ShareMedia();
            media.type = 2;
            media.value = filePath;
            return media;
        }

        /**
         * A null input returns null, which is then passed on to withMedia. Resource and file
         * images are decoded to a Bitmap first, while text is handed to UMImage as is.
         */
        static UMImage toMedia(Context context, ShareMedia input) {
            UMImage media = null;
            if (input != null) {
                if (input.type == 0) {
                    media = new UMImage(context, input.value);
                } else if (input.type == 1) {
                    Resources resources = context.getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, input.resId);
                    media = new UMImage(context, bitmap);
                } else if (input.type == 2) {
                    // decodeFile returns null for an unreadable path, and that null bitmap is
                    // wrapped as given.
                    Bitmap bitmap = BitmapFactory.decodeFile(input.value);
                    media = new UMImage(context, bitmap);
                }

            }
            return media;
        }
    }

    public static void shareDefault(final Activity activity, final String title, final String text, final ShareMedia onePicture, final UMShareListener listener) {
        // The default board offers four platforms in this order: WEIXIN, WEIXIN_CIRCLE, QQ, QZONE.
        SHARE_MEDIA[] platforms = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
        shareWithBoard(activity, platforms, title, text, onePicture, listener);
    }

    public static void shareWithBoard(final Activity activity, SHARE_MEDIA[] platforms, final String title,
                                      final String text, final ShareMedia onePicture, final UMShareListener shareListener) {
        ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
            @Override
            public void onclick(SnsPlatform shareBordItem, SHARE_MEDIA platform) {
                String newTitle = title;
                if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    newTitle = newTitle + "-" + text;
                }

                // 分享图片
                UMImage image = ShareMedia.toMedia(activity, onePicture);

                UMShareListener locaListener = shareListener;
                // A caller-supplied listener replaces the toast feedback entirely.
                if (shareListener == null) {
                    locaListener = new UMShareListener() {
                        @Override
                        public void onResult(SHARE_MEDIA platform) {
                            ToastUtil.show(activity, "分享成功");
                        }

                        @Override
                        public void onError(SHARE_MEDIA platform, Throwable t) {
                            ToastUtil.show(activity, "分享失败！");
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                            ToastUtil.show(activity, "分享取消！");
                        }
                    };
                }

                // The target URL is the same for every platform; only title, text and image vary
                // per call.
                new ShareAction(activity)
                        .setPlatform(platform)
                        .setCallback(locaListener)
                        .withText(text)
                        .withTitle(newTitle)
                        .withMedia(image)
                        .withTargetUrl("http://www.gameshare.example/share.html")
                        .share();
            }
        };

        // Opening the board only shows the platform list, and nothing is shared until onclick
        // runs.
        new ShareAction(activity).setDisplayList(platforms)
                .setShareboardclickCallback(shareBoardListener)
                .open();
    }
}
