/*
 * Three toolbar visibility modes: Auto, AutoTop and Always.
 */
package com.altero.pugpig.ui;

public enum PPToolbarVisibility {
    Auto,
    AutoTop,
    Always
}
