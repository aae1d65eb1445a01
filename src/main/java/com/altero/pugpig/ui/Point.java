/*
 * Holds a mutable float position whose fields are set directly; toString prints it as {x, y}.
 */
package com.altero.pugpig.ui;

/**
 * An x and y position.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "{" + x + ", " + y + "}";
    }
}
