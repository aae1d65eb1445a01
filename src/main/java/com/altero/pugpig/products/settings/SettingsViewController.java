/*
 * Builds the settings menu and its panels on top of MenuViewController's list/detail switching:
 * init fills menuOptions, then detailView turns a tapped item id into a view, or into a launch of
 * the account screen.
 */
package com.altero.pugpig.products.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.StringUtils;

/**
 * The settings screen: "General" (app version and the choice to send usage statistics) and,
 * when the app has an account to manage, the entry that opens the account screen.
 */
public class SettingsViewController extends MenuViewController {

	/**
	 * Options must be in menuOptions before showList runs, because the list adapter copies the
	 * titles once.
	 */
	public void init() {
		menuOptions.put("settings_general", StringUtils.getLocalizedString("pugpig_title_settings_general", "General"));
		PPPurchasesManager pm = PPPurchasesManager.sharedManager();
		if (pm.hasThirdPartyAuth() || pm.canBuySubscription()) {
			menuOptions.put("account", StringUtils.getLocalizedString("pugpig_toolbar_icon_account", "Account"));
		}
	}

	String screenName() {
		return StringUtils.getLocalizedString("pugpig_toolbar_icon_settings", "Settings");
	}

	View detailView(String itemID) {
		// Returning null keeps the list shown and detailItem unset, so Back still leaves the
		// settings screen.
		if (itemID.equals("account")) {
			presentViewController(ViewLauncher.launcherForClass(AccountViewController.class));
			return null;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView version = new TextView(this);
		version.setText(StringUtils.getLocalizedString("pugpig_settings_version", "Version") + " " + PPConfig.versionString());
		layout.addView(version);
		CheckBox analytics = new CheckBox(this);
		analytics.setText(StringUtils.getLocalizedString("pugpig_settings_analytics", "Send anonymous usage statistics"));
		// The state is set before the listener is attached, so this initial setChecked does not
		// call setEnabled.
		analytics.setChecked(KGAnalyticsManager.sharedInstance().isEnabled());
		analytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				KGAnalyticsManager.sharedInstance().setEnabled(checked);
			}
		});
		layout.addView(analytics);
		return layout;
	}
}
