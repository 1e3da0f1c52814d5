/*
 * Shows a toast and maps a millisecond duration onto the two lengths Android offers.
 */
package com.telralor.game.chongnengbase;

import android.content.Context;
import android.widget.Toast;

/**
 * 弹出提示。duration 以毫秒计，超过 2000 毫秒用长提示，否则用短提示。
 */
public class ToastUtil {

    public static void show(Context context, CharSequence text) {
        show(context, text, 2000);
    }

    public static void show(Context context, CharSequence text, int duration) {
        // 页面已经关闭时 getActivity() 为 null，此时不再提示
        if (context == null) {
            return;
        }
        // Exactly 2000, the default, still gives the short toast; 2001 and above give the long
        // one.
        Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
