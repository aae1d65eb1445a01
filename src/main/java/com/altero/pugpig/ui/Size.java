/*
 * A pair of float dimensions whose equality and hash both use the exact values.
 */
package com.altero.pugpig.ui;

/**
 * A width and a height, compared by value.
 */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // Weighting width by 31 keeps width 1, height 2 hashing apart from width 2, height 1.
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return "{" + width + ", " + height + "}";
    }
}
