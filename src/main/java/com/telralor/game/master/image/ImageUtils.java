/*
 * Stamps photos with a mark image and text, saves them, and makes them visible to gallery apps.
 * addWatermark runs the steps in order: decode the source file, scale it, draw the mark and title,
 * save to the destination, append an encrypted record to the saved file, and broadcast a media
 * scan. A caller-owned ReusableBuffer is passed down to appendEncryptedRecord, so processing many
 * files can reuse one byte array. createCaptureIntent is separate: it builds the camera request
 * whose picture later feeds this pipeline.
 */
package com.telralor.game.master.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.DataCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageUtils {
    public static final int REQUEST_CODE_CAPTURE = 546;

    /**
     * Growable byte array kept between calls; the array can be longer than the bytes in use, so
     * readers must use getLength rather than the array's length.
     */
    public static class ReusableBuffer {
        private byte[] buffer;
        private int capacity;
        private int size;

        public void release() {
            this.buffer = null;
        }

        private void allocate(int size) {
            this.buffer = new byte[size];
            this.capacity = size;
            this.size = this.capacity;
        }

        /**
         * Reallocates only when the request exceeds capacity. For example, obtainBuffer(100)
         * allocates 100 bytes, obtainBuffer(60) returns the same 100-byte array with length 60,
         * and obtainBuffer(200) drops it and allocates 200.
         */
        public byte[] obtainBuffer(int size) {
            if (this.buffer == null) {
                allocate(size);
            } else if (this.capacity >= size) {
                this.size = size;
            } else {
                release();
                allocate(size);
            }
            return this.buffer;
        }

        public int getLength() {
            return this.size;
        }
    }

    public static Intent createCaptureIntent(Context context, String picfile) {
        File captureImageFile = new File(picfile);
        Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
        // The "output" extra is the standard capture extra; it makes the camera app write the
        // full-size picture to this file instead of returning a thumbnail.
        it.putExtra("output", Uri.fromFile(captureImageFile));
        return it;
    }

    public static void addWatermarkByResId(Context context, String srcFile, String destFile, int markRsId, String title, ReusableBuffer reuseBuffer) {
        Bitmap markBitmap = ImageCompressor.loadScaledResource(context, markRsId);
        if (markBitmap != null) {
            addWatermark(context, srcFile, destFile, markBitmap, title, reuseBuffer);
            // The mark is recycled here because it was loaded here; addWatermark only draws from
            // it.
            markBitmap.recycle();
        }
    }

    /**
     * Returns true once a scaled bitmap exists and the save, record and scan steps ran without
     * throwing; any exception is printed and yields false.
     */
    public static boolean addWatermark(Context context, String srcFile, String destFile, Bitmap markBitmap, String title, ReusableBuffer reuseBuffer) {
        boolean ret = false;
        try {
            Bitmap srcBitmap = BitmapFactory.decodeFile(srcFile);
            if (srcBitmap != null) {
                Bitmap targetBitmap = ImageCompressor.scaleBitmap(srcBitmap, 2000);
                // The scaler may hand back the same object, and recycling it then would destroy
                // the bitmap about to be drawn.
                if (targetBitmap != srcBitmap) {
                    srcBitmap.recycle();
                }
                if (targetBitmap != null) {
                    Bitmap newBitmap = drawWatermark(targetBitmap, markBitmap, title);
                    if (newBitmap != null) {
                        ImageCompressor.saveBitmap(newBitmap, destFile);
                        String watermarkContent = String.format("%s", title);
                        appendEncryptedRecord(destFile, title, reuseBuffer);
                        newBitmap.recycle();
                    }
                    targetBitmap.recycle();
                    scanMediaFile(context, destFile);
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The source is drawn at full size onto a new ARGB_8888 bitmap of the same dimensions, and the
     * mark goes in the bottom-right corner with a 20-pixel margin. For a 2000x1500 image and a
     * 120x80 mark, the mark is drawn at (1860, 1400).
     */
    private static Bitmap drawWatermark(Bitmap srcBitmap, Bitmap markBitmap, String title) {
        // Despite their names, left and top hold the source width and height; they are used as the
        // canvas size and the right and bottom edges.
        int left = srcBitmap.getWidth();
        int top = srcBitmap.getHeight();
        int markWidth = markBitmap.getWidth();
        int markHeight = markBitmap.getHeight();
        // A mark larger than 120 on either side is scaled first, so the corner offset is computed
        // from the scaled size.
        if (markWidth > 120 || markHeight > 120) {
            markBitmap = ImageCompressor.scaleBitmap(markBitmap, 120);
            markWidth = markBitmap.getWidth();
            markHeight = markBitmap.getHeight();
        }
        int difMarkWidth = markWidth;
        int difMarkHeight = markHeight;
        Bitmap newBitmap = Bitmap.createBitmap(left, top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(srcBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(markBitmap, (left - difMarkWidth) - 20, (top - difMarkHeight) - 20, null);
        Paint paint = new Paint();
        Typeface font = Typeface.create("黑体", 1);
        paint.setTypeface(font);
        paint.setColor(-65536);
        paint.setTextSize(50.0f);
        // Character code 10 is a newline. The text before the first newline is drawn at size 50 on
        // baseline y=80, and the rest at size 40 on y=140, both starting at x=30.
        int index = title.indexOf(10);
        if (index != -1) {
            canvas.drawText(title.substring(0, index), 30.0f, 80.0f, paint);
            paint.setTextSize(40.0f);
            canvas.drawText(title.substring(index + 1), 30.0f, 140.0f, paint);
        } else {
            canvas.drawText(title, 30.0f, 80.0f, paint);
        }
        canvas.save(31);
        canvas.restore();
        return newBitmap;
    }

    /**
     * Reports 0 instead of throwing when the stream cannot tell how many bytes are ready.
     */
    private static int availableBytes(FileInputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits followed by a space, including after the last
     * byte. For example, {0x0A, 0xFF} gives "0a ff ".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            int v = b & 255;
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Big-endian: the most significant byte comes first. For example, 300 gives {0, 0, 1, 44}.
     */
    public static byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (i & 255);
        bytes[2] = (byte) ((i >> 8) & 255);
        bytes[1] = (byte) ((i >> 16) & 255);
        bytes[0] = (byte) ((i >> 24) & 255);
        return bytes;
    }

    // Replaces the file body with the encoded content plus title, then appends the masked user id and its length.
    public static void appendEncryptedRecord(String destFile, String title, ReusableBuffer reuseBuffer) {
        File file = new File(destFile);
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(destFile, "rw");
            long pos = randomAccessFile.length();
            // Empty files and files over 16 MiB (2^24 bytes) are left untouched; the limit also
            // keeps the int casts below from overflowing.
            if (pos != 0 && pos <= 16777216) {
                byte[] tbytes = title.getBytes("UTF-8");
                // The buffer may be longer than requested, so only the first pos plus title-length
                // bytes are filled and encrypted.
                byte[] buffer = reuseBuffer.obtainBuffer(((int) pos) + tbytes.length);
                randomAccessFile.read(buffer);
                for (int i = 0; i < tbytes.length; i++) {
                    buffer[((int) pos) + i] = tbytes[i];
                }
                byte[] _encrypted = DataCipher.encrypt(buffer, 0, ((int) pos) + tbytes.length);
                // Writing starts at the old end of the file, so the original image bytes stay in
                // place ahead of the encrypted block.
                randomAccessFile.seek(pos);
                randomAccessFile.write(_encrypted, 0, _encrypted.length);
                String userId = GameApp.getAccountManager(null).getUserInfo().getUserId();
                if (userId != null && userId.length() > 0) {
                    byte[] bytes = userId.getBytes();
                    for (int i2 = 0; i2 < bytes.length; i2++) {
                        // Each user-id byte is XORed with 18; applying the same XOR again restores
                        // it.
                        bytes[i2] = (byte) (bytes[i2] ^ 18);
                    }
                    randomAccessFile.write(bytes, 0, bytes.length);
                    // The 4-byte big-endian length is written last, so a reader can take the final
                    // 4 bytes to find where the masked id begins.
                    byte[] idLenBytes = intToBytes(bytes.length);
                    randomAccessFile.write(idLenBytes, 0, idLenBytes.length);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closing sits outside the try so the file is still closed after an IOException in the
        // writes.
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Broadcasting the scan request makes the media scanner index the file, so it appears in
     * gallery apps.
     */
    public static void scanMediaFile(Context context, String picfile) {
        File file = new File(picfile);
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }
}
