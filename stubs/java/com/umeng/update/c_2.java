// Stands in for the Umeng update SDK's check-for-update call (obfuscated name c_2.c), an outside SDK
// that can't be had here: it checks nothing and does nothing.
package com.umeng.update;

import android.content.Context;

public class c_2 {

    public static void c(Context ctx) {
    }
}
