/*
 * Holds a mutable width and height pair with value equality and "WxH" text output, for example
 * "640x480".
 */
package com.telralor.game.qrcode.camera;

/**
 * A width and height pair.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the fields so that later changes to the source do not affect the new instance.
     */
    public Size(Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Size) {
            Size size = (Size) o;
            return width == size.width && height == size.height;
        }
        return false;
    }

    /**
     * Computed as an int product, so 1920x1080 gives 2073600.
     */
    public int getArea() {
        return width * height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

}
