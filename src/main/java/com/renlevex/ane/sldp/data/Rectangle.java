/*
 * A mutable frame with whole-number position and size, and a getter and setter for each of the
 * four values. A new instance is all zeros until its values are set.
 */
package com.renlevex.ane.sldp.data;

/**
 * A frame in pixels.
 */
public class Rectangle {

    private int _x;
    private int _y;
    private int _width;
    private int _height;

    public int getX() {
        return _x;
    }

    public void setX( int x ) {
        _x = x;
    }

    public int getY() {
        return _y;
    }

    public void setY( int y ) {
        _y = y;
    }

    public int getWidth() {
        return _width;
    }

    public void setWidth( int width ) {
        _width = width;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight( int height ) {
        _height = height;
    }

}
