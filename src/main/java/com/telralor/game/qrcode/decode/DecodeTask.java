/*
 * Runs one ZXing decode of an ImageSource off the UI thread and reports the outcome to a
 * DecodeListener. doInBackground binarizes the source with HybridBinarizer and lets
 * MultiFormatReader try its formats, rendering the source to a bitmap only on success.
 * onPostExecute then calls onDecodeSucceeded or onDecodeFailed on the UI thread. cancelDecode sets
 * a flag that stops that report.
 */
package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.Hashtable;

/**
 * Task for decoding QR code in a image source.
 */
public class DecodeTask extends AsyncTask<Void, Void, Result> {
    private ImageSource source;
    private boolean cancelled = false;
    private DecodeListener callback;
    private Bitmap bitmap;

    public DecodeTask(ImageSource source, DecodeListener callback) {
        this.source = source;
        this.callback = callback;
    }

    protected com.google.zxing.Result decode(Void... params) {
        BinaryBitmap binarized = new BinaryBitmap(new HybridBinarizer(this.source));
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);

        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // The listener also receives each candidate point as the reader finds it, and that call
        // happens on the background thread.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);

        MultiFormatReader decoder = new MultiFormatReader();
        decoder.setHints(hints);

        long start = System.currentTimeMillis();
        com.google.zxing.Result result = null;

        try {
            result = decoder.decodeWithState(binarized);
            // The bitmap is built only after a successful decode, so a miss skips the per-pixel
            // conversion.
            bitmap = this.source.toBitmap();

            long timeUsed = System.currentTimeMillis() - start;
            Log.d("DecodeThread", "Decode use " + timeUsed + "ms");
        } catch (NotFoundException ex) {
            // Finding no code in the frame is the ordinary miss; the null result later becomes
            // onDecodeFailed.
            result = null;
        } finally {
            decoder.reset();
        }

        return result;
    }

    protected void postResult(com.google.zxing.Result result) {
        // Checking the flag here keeps a result from reaching the listener after cancelDecode.
        if (callback != null && !cancelled) {
            if (result == null) {
                callback.onDecodeFailed(source);
            } else {
                callback.onDecodeSucceeded(result, source, bitmap);
            }
        }
    }

    @Override
    protected Result doInBackground(Void... params) {
        return decode(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        postResult(result);
    }

    /**
     * Interrupt the decode task.
     */
    public void cancelDecode() {
        cancelled = true;
        cancel(true);
    }
}
