/*
 * An immutable position and size in floats. StreamHelper reads it from the settings to place and
 * size the preview, cutting width and height to whole pixels.
 */
package com.renlevex.ane.larix.data;

/**
 * A frame in pixels.
 */
public class Rectangle {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
