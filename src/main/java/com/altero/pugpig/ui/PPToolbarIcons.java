/*
 * Static lookup tables for toolbar icons, keyed by case-insensitive names: whether an icon may be
 * shown, its label string, its normal and selected drawables, its default click action and its
 * show-as-action mode. PPToolbar calls these for each entry of an icon string and for the
 * navigation icon. Visibility and clicks are checked against app config, purchases and the app
 * delegate at each call, so a rebuild sees current settings. Names not among the constants give
 * false, 0 or IF_ROOM.
 */
package com.altero.pugpig.ui;

import android.view.MenuItem;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;

public class PPToolbarIcons {
    /**
     * Stored lowercase because every lookup lowercases its input first, so "ScrapbookToggle"
     * matches "scrapbooktoggle"; spaces are not removed.
     */
    public static final String ICON_ACCOUNT          = "account";
    public static final String ICON_ARCHIVE          = "archive";
    public static final String ICON_AUDIO            = "audio";
    public static final String ICON_BACK             = "back";
    public static final String ICON_DONE             = "done";
    public static final String ICON_EDIT             = "edit";
    public static final String ICON_HOME             = "home";
    public static final String ICON_NIGHTMODE_TOGGLE = "nightmodetoggle";
    public static final String ICON_REFRESH          = "refresh";
    public static final String ICON_SCRAPBOOK        = "scrapbook";
    public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
    public static final String ICON_SEARCH           = "search";
    public static final String ICON_SETTINGS         = "settings";
    public static final String ICON_SHARE            = "share";
    public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
    public static final String ICON_TEXTRESIZE       = "textresize";
    public static final String ICON_THUMBNAILS       = "thumbnails";
    public static final String ICON_UPDATE           = "update";

    /**
     * Compared case-insensitively by iconAction, so "ALWAYS" in an icon string matches.
     */
    public static final String SHOW_ALWAYS           = "always";
    public static final String SHOW_NEVER            = "never";

    /**
     * Unknown names fall to false, which keeps them out of PPToolbar menus; a null name throws
     * from toLowerCase.
     */
    public static boolean iconVisible(String icon) {
        boolean visible = false;
        switch(icon.toLowerCase()) {
            case ICON_ACCOUNT:
                PPPurchasesManager pm = PPPurchasesManager.sharedManager();
                // Shown when there is third-party sign-in or a subscription can be bought.
                visible = pm.hasThirdPartyAuth() || pm.canBuySubscription();
                break;
            case ICON_ARCHIVE:
                // Archive and refresh depend on the same flag in opposite ways, so at most one of
                // them is visible.
                visible = ! PPConfig.sharedConfig().continuousPublishing();
                break;
            case ICON_AUDIO:
            case ICON_HOME:
            case ICON_BACK:
            case ICON_TABLE_OF_CONTENTS:
            case ICON_SHARE:
            case ICON_SETTINGS:
            case ICON_UPDATE:
            case ICON_DONE:
            case ICON_EDIT:
                visible = true;
                break;
            case ICON_NIGHTMODE_TOGGLE:
                visible = PPConfig.sharedConfig().enableNightMode();
                break;
            case ICON_TEXTRESIZE:
                visible = PPConfig.sharedConfig().enableTextResize();
                break;
            case ICON_REFRESH:
                visible = PPConfig.sharedConfig().continuousPublishing();
                break;
            case ICON_SCRAPBOOK:
                // Both scrapbook icons need a scrapbook from the app delegate.
                visible = ((AppDelegate)Application.delegate()).scrapbook() != null;
                break;
            case ICON_SCRAPBOOK_TOGGLE:
                visible = ((AppDelegate)Application.delegate()).scrapbook() != null;
                break;
            case ICON_SEARCH:
                visible = PPConfig.sharedConfig().enableSearch();
                break;
            case ICON_THUMBNAILS:
                visible = PPConfig.sharedConfig().enableSynopsis();
                break;
        }

        return visible;
    }

    /**
     * Null and unknown names give 0.
     */
    public static int textResourceID(String icon) {
        if(icon == null) return 0;

        switch(icon.toLowerCase()) {
            case ICON_ACCOUNT:           return R.string.pugpig_toolbar_icon_account;
            case ICON_ARCHIVE:           return R.string.pugpig_toolbar_icon_archive;
            case ICON_AUDIO:             return R.string.pugpig_toolbar_icon_audio;
            case ICON_BACK:              return R.string.pugpig_toolbar_icon_back;
            case ICON_DONE:              return R.string.pugpig_toolbar_icon_done;
            case ICON_EDIT:              return R.string.pugpig_toolbar_icon_edit;
            case ICON_HOME:              return R.string.pugpig_toolbar_icon_home;
            case ICON_NIGHTMODE_TOGGLE:  return R.string.pugpig_toolbar_icon_nightmode;
            case ICON_REFRESH:           return R.string.pugpig_toolbar_icon_refresh;
            case ICON_SCRAPBOOK:         return R.string.pugpig_toolbar_icon_scrapbook;
            case ICON_SCRAPBOOK_TOGGLE:  return R.string.pugpig_toolbar_icon_scrapbook_item;
            case ICON_SEARCH:            return R.string.pugpig_toolbar_icon_search;
            case ICON_SETTINGS:          return R.string.pugpig_toolbar_icon_settings;
            case ICON_SHARE:             return R.string.pugpig_toolbar_icon_share;
            case ICON_TABLE_OF_CONTENTS: return R.string.pugpig_toolbar_icon_tableofcontents;
            case ICON_TEXTRESIZE:        return R.string.pugpig_toolbar_icon_textresize;
            case ICON_THUMBNAILS:        return R.string.pugpig_toolbar_icon_thumbnails;
            case ICON_UPDATE:            return R.string.pugpig_toolbar_icon_update;
            default:                     return 0;
        }
    }

    /**
     * 0 means no icon; PPToolbar.setNavigationIcon treats 0 as "clear the navigation icon".
     */
    public static int iconResourceID(String icon) {
        if(icon == null) return 0;

        switch(icon.toLowerCase()) {
            case ICON_ACCOUNT:           return R.drawable.account;
            case ICON_ARCHIVE:           return R.drawable.archive;
            case ICON_AUDIO:             return R.drawable.audio;
            case ICON_BACK:              return R.drawable.back;
            case ICON_DONE:              return R.drawable.done;
            case ICON_EDIT:              return R.drawable.edit;
            case ICON_HOME:              return R.drawable.home;
            case ICON_NIGHTMODE_TOGGLE:  return R.drawable.nightmodeenable;
            case ICON_REFRESH:           return R.drawable.refresh;
            case ICON_SCRAPBOOK:         return R.drawable.scrapbook;
            case ICON_SCRAPBOOK_TOGGLE:  return R.drawable.save;
            case ICON_SEARCH:            return R.drawable.search;
            case ICON_SETTINGS:          return R.drawable.settings;
            case ICON_SHARE:             return R.drawable.share;
            case ICON_TABLE_OF_CONTENTS: return R.drawable.contents;
            case ICON_TEXTRESIZE:        return R.drawable.textresize;
            case ICON_THUMBNAILS:        return R.drawable.thumbs;
            case ICON_UPDATE:            return R.drawable.download;
            default:                     return 0;
        }
    }

    /**
     * Only three icons have a selected variant; PPToolbar passes 0 for the others when it builds
     * their drawables.
     */
    public static int selectedIconResourceID(String icon) {
        if(icon == null) return 0;

        switch(icon.toLowerCase()) {
            case ICON_SCRAPBOOK_TOGGLE: return R.drawable.saved;
            case ICON_EDIT:             return R.drawable.done;
            case ICON_NIGHTMODE_TOGGLE: return R.drawable.nightmodedisable;
            default:                    return 0;
        }
    }

    /**
     * Default actions for five icons only; others, and null, return false so PPToolbar logs the
     * missing handler. Called only after the delegate declines.
     */
    public static boolean handleClick(String icon) {
        boolean handled = false;
        if(icon == null) return handled;

        switch(icon.toLowerCase()) {
            case ICON_ACCOUNT:
                handled = ((AppDelegate)Application.delegate()).showAccount();
                break;
            case ICON_HOME:
                handled = ((AppDelegate)Application.delegate()).returnToDocumentPicker();
                break;
            case ICON_REFRESH:
                handled = ((AppDelegate)Application.delegate()).updateCurrentDocument();
                break;
            case ICON_SETTINGS:
                handled = ((AppDelegate)Application.delegate()).showSettings();
                break;
            case ICON_SCRAPBOOK:
                handled = ((AppDelegate)Application.delegate()).openScrapbook();
                break;
        }
        return handled;
    }

    /**
     * The action is the text after the colon: "Thumbnails:ALWAYS" gives ALWAYS, while "Search"
     * passes null and gets IF_ROOM, as does any unknown word.
     */
    public static int iconAction(String action) {
        if(action == null) return MenuItem.SHOW_AS_ACTION_IF_ROOM;

        switch(action.toLowerCase()) {
            case SHOW_NEVER:  return MenuItem.SHOW_AS_ACTION_NEVER;
            case SHOW_ALWAYS: return MenuItem.SHOW_AS_ACTION_ALWAYS;
            default:                   return MenuItem.SHOW_AS_ACTION_IF_ROOM;
        }
    }
}
