package com.altero.pugpig.products.settings;

import java.util.LinkedHashMap;

/**
 * The menu items of a settings or account screen in display order: item id (e.g.
 * "settings_general", "account_existing_subscribers") to its localized title.
 */
public class MenuOptions extends LinkedHashMap<String, String> {
}
