/*
 * Callbacks a decode pass uses to report found result points, a decoded result with its rendered
 * image, or a miss.
 */
package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

public interface DecodeListener extends ResultPointCallback {
    void onDecodeSucceeded(Result rawResult, ImageSource sourceImage, Bitmap bitmap);
    void onDecodeFailed(ImageSource sourceImage);
}
