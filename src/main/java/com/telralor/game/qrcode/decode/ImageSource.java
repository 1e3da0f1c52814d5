package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance source that can also be rendered as a bitmap.
 */
public abstract class ImageSource extends LuminanceSource {
    /**
     * Width and height are the luminance dimensions the decoder will read.
     */
    protected ImageSource(int width, int height) {
        super(width, height);
    }

    /**
     * Renders the luminance data as an opaque grey bitmap.
     */
    public abstract Bitmap toBitmap();
}
