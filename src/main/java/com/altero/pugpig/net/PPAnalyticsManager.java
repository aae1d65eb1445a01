/*
 * Turns app screens into path-like names and passes them to the inherited setScreen. Fixed screens
 * use constant paths, while setScreenDetail builds one from the activity's class name and the item
 * id.
 */
package com.altero.pugpig.net;

import android.app.Activity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.StringUtils;

public class PPAnalyticsManager extends KGAnalyticsManager {

	public static PPAnalyticsManager sharedInstance() {
		// Also replaces a plain manager made by KGAnalyticsManager.sharedInstance() before this ran,
		// so from then on both getters return this one.
		if (!(sharedInstance instanceof PPAnalyticsManager)) {
			sharedInstance = (PPAnalyticsManager) new PPAnalyticsManager().init();
		}
		return (PPAnalyticsManager) sharedInstance;
	}

	public void setScreenFeedPicker() {
		setScreen("/Feedpicker", (Document) null);
	}

	public void setScreenStorefront() {
		setScreen("/Storefront", (Document) null);
	}

	public void setScreenDocumentSynopsis(Document doc) {
		setScreen("/Edition/Synopsis", doc);
	}

	public void setScreenDocumentNavigator(Document doc) {
		setScreen("/Edition/Navigator", doc);
	}

	/**
	 * Example: a DetailActivity with itemID "settings_webcontent_about" gives "/Settings/" plus
	 * the string for key "pugpig_title_settings_about", with "Unknown" as fallback.
	 */
	public void setScreenDetail(Activity activity, String itemID) {

		String screen = "";
		
		if (activity.getLocalClassName().contains("AccountViewController")){
			activity = (AccountViewController) activity;
			screen += "/Account";
		}
		else if (activity.getLocalClassName().contains("SettingsViewController")){
			activity = (SettingsViewController) activity;
			screen += "/Settings";
		}
		else if (activity.getLocalClassName().contains("DetailActivity")){
			// The checks run in order, so an id containing both "settings" and "account" is
			// treated as settings.
			if (itemID.contains("settings")){	
				screen += "/Settings";
				if (itemID.contains("general")){
					screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings_general","General");
				}
				else if (itemID.contains("webcontent")){
					// The last underscore-separated part of the id picks the localization key.
					int splitItemIDLength = itemID.split("_").length;
					screen += "/" + StringUtils.getLocalizedString("pugpig_title_settings_" + itemID.split("_")[splitItemIDLength-1],"Unknown");
				}
			}
			else if (itemID.contains("account")){
				screen += "/Account";				
				if (itemID.contains("existing_subscribers")){
					screen += "/" + StringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing Subscriptions");
				}
				else if (itemID.contains("inapp_purchases")){	
					screen += "/" + StringUtils.getLocalizedString("pugpig_title_account_appstore", "App Store Purchases");
				}	
			}
			else {
				screen += "/Unknown";
			}
		}
		else {
			screen += "/Unknown";
		}
		
		
		// An activity implementing Callbacks also gets its menu label for itemID appended, for
		// example "/Account/" followed by that label.
		if (activity instanceof Callbacks) {
			MenuOptions menuOptions = ((Callbacks) activity).menuOptions();
			screen += "/" + menuOptions.get(itemID);
		}	
		setScreen(screen);
	}

	public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
		setScreen("/Scrapbook/Navigator", scrapbook);
	}

	public void setScreen(String title, String section) {
		// Spaces are removed from both parts; "My Title" with "Top Stories" gives
		// "/MyTitle/TopStories".
		setScreen(String.format("/%s/%s", title.replace(" ", ""), section.replace(" ", "")), (Document) null);
	}

}
