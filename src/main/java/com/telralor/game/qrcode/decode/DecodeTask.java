package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.a.c.j;
import com.google.a.c_2;
import com.google.a.e_2;
import com.google.a.k;
import com.google.a.q;
import com.google.a.r;

import java.util.Hashtable;

/**
 * Task for decoding QR code in a image source.
 */
public class DecodeTask extends AsyncTask<Void, Void, r> {
    private ImageSource source;
    private boolean cancelled = false;
    private DecodeListener callback;
    private Bitmap bitmap;

    public DecodeTask(ImageSource source, DecodeListener callback) {
        this.source = source;
        this.callback = callback;
    }

    /**
     * Runs on the background thread; returns null when no code is found in the source.
     */
    protected com.google.a.r decode(Void... params) {
        c_2 binarized = new c_2(new j(this.source));
        Hashtable<e_2, Object> hints = new Hashtable<e_2, Object>(3);

        hints.put(e_2.CHARACTER_SET, "UTF-8");
        // The listener receives result points while decoding, so it must handle calls off the UI
        // thread.
        hints.put(e_2.NEED_RESULT_POINT_CALLBACK, callback);

        k decoder = new k();
        decoder.a(hints);

        long start = System.currentTimeMillis();
        com.google.a.r result = null;

        try {
            result = decoder.b(binarized);
            // The bitmap is rendered only on success, so onDecodeFailed never gets one.
            bitmap = this.source.toBitmap();

            long timeUsed = System.currentTimeMillis() - start;
            Log.d("DecodeThread", "Decode use " + timeUsed + "ms");
        } catch (q ex) {
            result = null;
        } finally {
            // Runs even on failure so the decoder does not keep state into a later decode.
            decoder.a();
        }

        return result;
    }

    /**
     * Suppressed after cancelDecode, so a late result never reaches the listener.
     */
    protected void postResult(com.google.a.r result) {
        if (callback != null && !cancelled) {
            if (result == null) {
                callback.onDecodeFailed(source);
            } else {
                callback.onDecodeSucceeded(result, source, bitmap);
            }
        }
    }

    @Override
    protected r doInBackground(Void... params) {
        return decode(params);
    }

    @Override
    protected void onPostExecute(r result) {
        postResult(result);
    }

    /**
     * Interrupt the decode task.
     */
    public void cancelDecode() {
        // Set before cancel so the flag holds even if onPostExecute is already queued.
        cancelled = true;
        cancel(true);
    }
}
