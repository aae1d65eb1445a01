/*
 * Lets the host claim toolbar icon clicks; true means handled.
 */
package com.altero.pugpig.ui;

public interface PPToolbarDelegate {
    boolean handleIconClick(String iconString);
}
