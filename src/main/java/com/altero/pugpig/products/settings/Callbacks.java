package com.altero.pugpig.products.settings;

/**
 * Implemented by the settings and account screens: gives the titles of their menu items, keyed
 * by item id, so analytics can name the screen of an item.
 */
public interface Callbacks {

	/**
	 * Item id to title, in the order the screen lists them.
	 */
	MenuOptions menuOptions();
}
