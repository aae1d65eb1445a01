/*
 * Holds four mutable integer insets, compared and hashed by value, so two instances with equal
 * fields are interchangeable as map or set keys.
 */
package com.altero.pugpig.ui;

/**
 * Insets in the order top, left, bottom, right, compared by value.
 */
public class EdgeInsets {
    public int top;
    public int left;
    public int bottom;
    public int right;

    public EdgeInsets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeInsets)) {
            return false;
        }
        EdgeInsets e = (EdgeInsets) o;
        return e.top == top && e.left == left && e.bottom == bottom && e.right == right;
    }

    @Override
    public int hashCode() {
        // Insets 1, 2, 3, 4 hash to ((1*31+2)*31+3)*31+4 = 31810.
        return ((top * 31 + left) * 31 + bottom) * 31 + right;
    }
}
