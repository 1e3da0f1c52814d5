package com.telralor.game.master.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 图片缩放与压缩（上传前）
 */
public class ImageCompressor {
    private static final Logger LOG = Logger.getLogger(ImageCompressor.class);

    // 压缩时图片的最长边
    private static final int MAX_SIDE = 1280;
    /**
     * The quality floor: the loop stops here even when the JPEG is still above maxKb, so the file
     * can be larger than the limit.
     */
    private static final int MIN_QUALITY = 30;

    /**
     * Scales srcPath down to at most MAX_SIDE on its longer side and writes it to destPath as a
     * JPEG of at most maxKb kilobytes, lowering the quality step by step.
     *
     * @return false when the source cannot be decoded or the file cannot be written
     */
    public static boolean compress(String srcPath, String destPath, int maxKb) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels. A missing or non-image
        // file leaves width or height at 0 or less.
        BitmapFactory.decodeFile(srcPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            LOG.warn("cannot decode image: " + srcPath);
            return false;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Power-of-two subsampling cuts memory during the decode; scaleBitmap then does the exact
        // fit.
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_SIDE);
        Bitmap decoded = BitmapFactory.decodeFile(srcPath, opts);
        if (decoded == null) {
            LOG.warn("cannot decode image: " + srcPath);
            return false;
        }
        Bitmap bitmap = scaleBitmap(decoded, MAX_SIDE);
        // scaleBitmap returns the same object when the image already fits. Recycling it then would
        // destroy the bitmap that is still in use.
        if (bitmap != decoded) {
            decoded.recycle();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Example: maxKb 200 allows 204800 bytes. Quality goes 90, 80, ... 30 and stops at 30,
        // whatever the size.
        while (out.size() > maxKb * 1024 && quality > MIN_QUALITY) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The bitmap can be recycled here because the encoded bytes are already in out.
        bitmap.recycle();

        return writeFile(out.toByteArray(), destPath);
    }

    /**
     * Decodes a drawable resource, scaled down by a power of two when it is large.
     */
    public static Bitmap loadScaledResource(Context context, int resId) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, bounds);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_SIDE);
        }
        return BitmapFactory.decodeResource(context.getResources(), resId, opts);
    }

    /**
     * The bitmap scaled so its longer side is at most maxSide; the same bitmap when it already
     * fits.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxSide) {
        int width = src.getWidth();
        int height = src.getHeight();
        int longer = Math.max(width, height);
        // The check on longer <= 0 keeps an empty bitmap from a division by zero.
        if (longer <= maxSide || longer <= 0) {
            return src;
        }
        float scale = (float) maxSide / longer;
        // Sizes are rounded and kept at least 1. For example, 4000x3000 with maxSide 1280 gives a
        // scale of 0.32 and 1280x960.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }

    /**
     * Writes the bitmap to destPath as JPEG (quality 90).
     */
    public static boolean saveBitmap(Bitmap bitmap, String destPath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return writeFile(out.toByteArray(), destPath);
    }

    private static int sampleSize(int width, int height, int maxSide) {
        int sample = 1;
        // This finds the largest power of two that keeps the longer side at or above maxSide. For
        // example, 5000 px with 1280 gives 2 (2500 px), because 4 would give 1250.
        while (Math.max(width, height) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        return sample;
    }

    private static boolean writeFile(byte[] data, String destPath) {
        File file = new File(destPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // If mkdirs fails, the FileOutputStream below throws and writeFile returns false.
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            return true;
        } catch (IOException e) {
            LOG.error("write image failed: " + destPath, e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
