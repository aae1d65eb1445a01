package com.altero.pugpig.ui;

/**
 * How a page is split into panes (category http://schema.pugpig.com/pane_model). Numbers in the
 * config index these by declaration order: 0 Scrolling, 1 Horizontal, 2 Vertical.
 */
public enum PPPaneModel {
    /**
     * Config numbers are these ordinals, so reordering or inserting values changes what stored
     * numbers mean.
     */
    Scrolling,
    Horizontal,
    Vertical
}
