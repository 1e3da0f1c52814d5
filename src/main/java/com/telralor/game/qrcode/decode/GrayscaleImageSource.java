/*
 * Converts ARGB colors into one luminance byte per pixel at construction, serves that buffer to
 * ZXing as single rows or the whole matrix, and can render it back as an opaque gray bitmap. Alpha
 * is ignored throughout.
 */
package com.telralor.game.qrcode.decode;

import android.graphics.Bitmap;

import com.telralor.game.qrcode.camera.Size;

/**
 * Represent a ZXing luminance source from ARGB pixel colors.
 */
public class GrayscaleImageSource extends ImageSource {
    private byte[] luminance;

    /**
     * colors must hold at least width*height entries in row-major order; the luminance is computed
     * once, here.
     */
    public GrayscaleImageSource(int[] colors, Size size) {
        super(size.width, size.height);
        int w = size.width;
        int h = size.height;
        luminance = new byte[w * h];

        for (int y = 0; y < h; y++) {
            int start = y * w;
            for (int x = 0; x < w; x++) {
                int color = colors[start + x];
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                // Gray pixels keep their exact value; others use (r + 2g + b) / 4, so r=200,
                // g=100, b=0 gives (200+200+0)>>2 = 100.
                if (r == g && g == b) {
                    // gray
                    luminance[start + x] = (byte) r;
                } else {
                    // non-gray
                    luminance[start + x] = (byte) ((r + g + g + b) >> 2);
                }
            }
        }
    }

    // Returns the whole luminance matrix.
    @Override
    public byte[] getMatrix() {
        // The internal array itself is returned, so writing into it changes later getRow results.
        return luminance;
    }

    // Returns one row of luminance data.
    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }

        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }

        System.arraycopy(luminance, y * width, row, 0, width);
        return row;
    }

    @Override
    public Bitmap toBitmap() {
        int w = getWidth();
        int h = getHeight();
        int[] pixels = new int[w * h];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int grey = luminance[y * w + x] & 0xff;
                // Multiplying by 0x010101 copies the byte into red, green and blue, e.g. 0x80
                // becomes 0xFF808080.
                pixels[y * w + x] = 0xFF000000 | (grey * 0x00010101);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
