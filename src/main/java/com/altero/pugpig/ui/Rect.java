/*
 * A mutable rectangle of a Point origin and a Size; each constructor creates its own new pair.
 */
package com.altero.pugpig.ui;

/**
 * A rectangle: its origin and its size.
 */
public class Rect {
    public Point origin;
    public Size size;

    public Rect() {
        this(0, 0, 0, 0);
    }

    public Rect(float x, float y, float width, float height) {
        origin = new Point(x, y);
        size = new Size(width, height);
    }

    /**
     * Copies the values, so the new rectangle shares no Point or Size with other.
     */
    public Rect(Rect other) {
        this(other.origin.x, other.origin.y, other.size.width, other.size.height);
    }

    @Override
    public String toString() {
        return "{" + origin + ", " + size + "}";
    }
}
