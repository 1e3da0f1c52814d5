/*
 * Renders text as a QR code bitmap, optionally with a logo scaled into its center, and can save
 * that bitmap as a JPEG file. encode builds the ZXing bit matrix, paints black and white pixels,
 * then passes the bitmap to overlayImage when a logo is given; encodeToFile calls encode and
 * compresses the result to disk. Encoding errors come back as null or false instead of exceptions.
 */
package com.telralor.game.qrcode.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QrCodeEncoder {

    /**
     * Returns null for null or empty content or when ZXing cannot encode it; otherwise a width x
     * height ARGB bitmap.
     */
    public static Bitmap encode(String content, int width, int height, Bitmap logo) {
        Bitmap result = null;

        try {
            if (content != null && !"".equals(content)) {
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                // H is the highest correction level, so the code can still be read when part of
                // it, such as the center under a logo, is hidden.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                // Requests no quiet-zone border around the symbol inside the bitmap.
                hints.put(EncodeHintType.MARGIN, 0);

                BitMatrix bitMatrix = new com.google.zxing.qrcode.QRCodeWriter().encode(
                        content, BarcodeFormat.QR_CODE, width, height, hints);

                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = Color.BLACK;
                        } else {
                            pixels[y * width + x] = Color.WHITE;
                        }
                    }
                }

                result = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                result.setPixels(pixels, 0, width, 0, 0, width, height);

                if (logo != null) {
                    result = overlayImage(result, logo);
                }
            }

        } catch (WriterException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Generate QR code to a file.
     *
     * @param content the content string
     * @param width   the width of the QR code
     * @param height  the height of the QR code
     * @param logo    the logo image
     * @param file    the file path to store the QR code
     * @return true if success, false otherwise
     */
    public static boolean encodeToFile(String content, int width, int height, Bitmap logo, String file) {
        boolean res = false;
        File jpegFile = new File(file);

        // An existing file is deleted first; if it cannot be removed, the method returns false
        // before encoding anything.
        if (jpegFile.exists()) {
            jpegFile.delete();
            if (jpegFile.exists()) {
                return false;
            }
        }

        Bitmap qr = encode(content, width, height, logo);
        if (qr != null) {
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // res carries compress's success flag, and the bitmap is recycled right after
                // since only the file is kept.
                res = qr.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                qr.recycle();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Returns frame unchanged when icon is null or has a zero side, and null when frame is null,
     * has a zero side, or drawing throws.
     */
    private static Bitmap overlayImage(Bitmap frame, Bitmap icon) {
        Bitmap bitmap = null;

        if (frame != null) {
            if (icon == null) {
                bitmap = frame;
            } else {
                int frameWidth = frame.getWidth();
                int frameHeight = frame.getHeight();
                int iconWidth = icon.getWidth();
                int iconHeight = icon.getHeight();

                if (frameWidth != 0 && frameHeight != 0) {
                    if (iconWidth != 0 && iconHeight != 0) {

                        // Scales the icon so its width becomes one fifth of the frame width,
                        // keeping its aspect ratio; a 500 px frame and a 200 px icon give rate
                        // 0.5.
                        float rate = 1.0f * frameWidth / 5 / iconWidth;

                        bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                        try {
                            Canvas cv = new Canvas(bitmap);
                            cv.drawBitmap(frame, 0, 0, null);
                            cv.scale(rate, rate, frameWidth / 2, frameHeight / 2);
                            // The icon is centered in unscaled coordinates and the scale pivots on
                            // the frame center, so it stays centered: with the numbers above its
                            // left edge maps from 150 to 250 + (150 - 250) * 0.5 = 200 and its
                            // width to 100.
                            cv.drawBitmap(icon, (frameWidth - iconWidth) / 2, (frameHeight - iconHeight) / 2, null);
                            cv.save(Canvas.ALL_SAVE_FLAG);
                            cv.restore();
                        } catch (Exception e) {
                            bitmap = null;
                            e.getStackTrace();
                        }

                    } else {
                        bitmap = frame;
                    }
                }
            }
        }

        return bitmap;
    }
}
