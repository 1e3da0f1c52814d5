package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.telralor.game.qrcode.camera.Size;

/**
 * Represent a ZXing luminance source from a cropped region of the original image source.
 */
public class CroppedImageSource extends ImageSource {
    private byte[] data;
    private Size source;
    private Rect cropRect;

    public CroppedImageSource(byte[] data, Size source, Rect cropRect) {
        // The reported size is the crop, while data keeps the full frame's row stride.
        super(cropRect.width(), cropRect.height());

        // Only the right and bottom edges are checked; a negative left or top is not rejected
        // here.
        if (cropRect.left + cropRect.width() > source.width
                || cropRect.top + cropRect.height() > source.height) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }

        this.data = data;
        this.source = source;
        this.cropRect = cropRect;
    }

    // Returns one row of the cropped luminance data.
    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }

        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }

        // Rows are addressed in the full frame, e.g. top 10, left 20, width 640 gives row 0 at
        // 10*640+20 = 6420.
        int offset = (cropRect.top + y) * source.width + cropRect.left;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    // Returns the whole cropped luminance matrix.
    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // If the caller asks for the entire underlying image, save the copy and give them the
        // original data.
        if (width == source.width && height == source.height) {
            // Returns the shared array, so callers must not modify it.
            return data;
        }

        int area = width * height;
        byte[] matrix = new byte[area];
        int inputOffset = cropRect.top * source.width + cropRect.left;

        // If the width matches the full width of the underlying data, perform a single copy.
        if (width == source.width) {
            // Full-width rows are contiguous, so the whole crop is one span.
            System.arraycopy(data, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time.
        byte[] yuv = data;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
            inputOffset += source.width;
        }
        return matrix;
    }

    // Cropping is supported.
    @Override
    public boolean isCropSupported() {
        return true;
    }

    @Override
    public Bitmap toBitmap() {
        int width = getWidth();
        int height = getHeight();

        int pixels[] = new int[width * height];
        byte[] yuv = data;
        int inputOffset = cropRect.top * source.width + cropRect.left;

        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            for (int x = 0; x < width; x++) {
                int grey = yuv[inputOffset + x] & 0xff;
                // Multiplying by 0x010101 copies grey into R, G and B, e.g. 0x80 becomes
                // 0xFF808080.
                pixels[outputOffset + x] = 0xFF000000
                        | (grey * 0x00010101);
            }
            inputOffset += source.width;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public int getFullWidth() {
        return source.width;
    }

    public int getFullHeight() {
        return source.height;
    }
}
