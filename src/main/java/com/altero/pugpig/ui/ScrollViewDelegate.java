package com.altero.pugpig.ui;

/**
 * Told by a ScrollView when a drag starts and ends, when it scrolls, and when the motion that
 * follows a drag (a fling or a page snap) starts and ends.
 */
public interface ScrollViewDelegate {
    void scrollViewWillBeginDragging(ScrollView scrollView);

    /**
     * decelerate is true when the view keeps moving after the finger is lifted.
     */
    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);

    void scrollViewDidScroll(ScrollView scrollView);

    /**
     * The start of the fling or page snap that a drag ends in. Its end is reported by
     * scrollViewDidEndDecelerating.
     */
    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
