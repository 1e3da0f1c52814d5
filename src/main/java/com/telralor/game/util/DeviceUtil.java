/*
 * Static helpers that compare the running Android API level against fixed thresholds. They also
 * wrap a few platform lookups: Canvas hardware acceleration, the permanent menu key, resource ids
 * by name, and hex parsing.
 */
package com.telralor.game.util;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;

public class DeviceUtil {
    public static final int INVALID_ID = -1;

    public static boolean isGingerbreadOrLater() {
        // SDK_INT > 8 is the same test as API level 9 or higher; the other '>' checks follow the
        // same pattern.
        return Build.VERSION.SDK_INT > 8;
    }

    public static boolean isGingerbreadMr1OrLater() {
        return Build.VERSION.SDK_INT > 9;
    }

    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT > 7;
    }

    public static boolean isBeforeFroyo() {
        return Build.VERSION.SDK_INT <= 7;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isAboveJellyBean() {
        return Build.VERSION.SDK_INT > 16;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isKitKatWatchOrLater() {
        return Build.VERSION.SDK_INT >= 20;
    }


    public static boolean isHardwareAccelerated(Canvas canvas) {
        if(Build.VERSION.SDK_INT >= 11) {
            try {
                Class clazz = Canvas.class;
                // Looked up by reflection because Canvas.isHardwareAccelerated exists only from
                // API 11; any lookup or invoke failure is logged and yields false.
                Method m = clazz.getDeclaredMethod("isHardwareAccelerated");
                return(Boolean)m.invoke(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // before ICS every device is treated as having a hardware menu key
    public static boolean hasPermanentMenuKey(Context cxt) {
        if(isIceCreamSandwichOrLater()) {
            return ViewConfiguration.get(cxt).hasPermanentMenuKey();
        }
        return true;
    }

    public static int getResourceId(Context context, String type, String name) {
        int id = INVALID_ID;
        try {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
            // getIdentifier returns 0 when no resource matches, and that is mapped to INVALID_ID.
            if (id <= 0) {
                id = INVALID_ID;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    public static int parseHexInt(String hexText) {
        int len = hexText.length();
        if (len == 0) {
            return 0;
        }
        char[] chars = hexText.toCharArray();
        // "0x1F" and "1F" both give 31. "0x" alone has length 2, so it is passed whole to parseInt
        // and throws NumberFormatException, as does any value above 0x7FFFFFFF such as "FFFFFFFF";
        // null throws NullPointerException.
        if (len > 2 && chars[0] == '0' && (chars[1] == 'x' || chars[1] == 'X')) {
            return Integer.parseInt(hexText.substring(2), 16);
        }
        return Integer.parseInt(hexText, 16);
    }
}
