package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;

import com.google.a.r;
import com.google.a.u;

/**
 * Callback for decode outcomes; it also serves as the result-point callback passed in the decode
 * hints.
 */
public interface DecodeListener extends u {
    void onDecodeSucceeded(r rawResult, ImageSource sourceImage, Bitmap bitmap);
    void onDecodeFailed(ImageSource sourceImage);
}
