package com.altero.pugpig.products.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * The account screen: signing in to and out of the publisher's account ("Existing
 * Subscriptions", when configured) and buying a subscription in the store ("App Store
 * Purchases", when one can be bought). Shown items follow KGAuthChangeNotification.
 */
public class AccountViewController extends MenuViewController {

	public void init() {
		PPPurchasesManager pm = PPPurchasesManager.sharedManager();
		if (pm.hasThirdPartyAuth()) {
			menuOptions.put("account_existing_subscribers", StringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing Subscriptions"));
		}
		if (pm.canBuySubscription()) {
			menuOptions.put("account_inapp_purchases", StringUtils.getLocalizedString("pugpig_title_account_appstore", "App Store Purchases"));
		}
	}

	/** Opens straight at one item, e.g. "account_inapp_purchases" to subscribe. */
	public void init(String itemID) {
		init();
		detailItem = itemID;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationCenter.addObserver(this, "refresh", "KGAuthChangeNotification", null);
	}

	protected void onDestroy() {
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
		super.onDestroy();
	}

	String screenName() {
		return StringUtils.getLocalizedString("pugpig_toolbar_icon_account", "Account");
	}

	View detailView(String itemID) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (itemID.equals("account_existing_subscribers")) signInView(layout);
		else subscribeView(layout);
		return layout;
	}

	private void signInView(LinearLayout layout) {
		final PPPugpigAuthorisation auth = PPPurchasesManager.sharedManager().pugpigAuthorisation();
		TextView status = new TextView(this);
		layout.addView(status);
		Button button = new Button(this);
		if (auth.activeToken() != null) {
			status.setText(String.format(StringUtils.getLocalizedString("pugpig_account_signed_in", "Signed in to %s"), auth.providerName));
			button.setText(StringUtils.getLocalizedString("pugpig_account_sign_out", "Sign Out"));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					auth.logout();
					KGAnalyticsManager.sharedInstance().trackLogout();
				}
			});
		}
		else {
			status.setText(String.format(StringUtils.getLocalizedString("pugpig_account_sign_in_to", "Sign in to %s"), auth.providerName));
			final EditText user = new EditText(this);
			user.setHint(StringUtils.getLocalizedString("pugpig_account_user", "User ID"));
			layout.addView(user);
			final EditText password = new EditText(this);
			password.setHint(StringUtils.getLocalizedString("pugpig_account_password", "Password"));
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			layout.addView(password);
			button.setText(StringUtils.getLocalizedString("pugpig_account_sign_in", "Sign In"));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					auth.signIn(user.getText().toString(), password.getText().toString(), new RunnableWith<AuthError>() {
						public void run(AuthError error) {
							if (error == null) {
								KGAnalyticsManager.sharedInstance().trackLogin();
							}
							else {
								KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
								// AuthHelper has no words for a refused sign-in (-7): the server's reason shows as -1's
								AuthHelper.displayAuthError(error.code() == -7 ? new AuthError(-1, error.customMessage(), null, false) : error);
							}
						}
					});
				}
			});
		}
		layout.addView(button);
	}

	private void subscribeView(LinearLayout layout) {
		final KGMultipleStoreSubscriptionAuthorisation subs = PPPurchasesManager.sharedManager().subsAuth;
		if (subs.isSubscribed()) {
			TextView status = new TextView(this);
			status.setText(StringUtils.getLocalizedString("pugpig_account_subscribed", "You are subscribed"));
			layout.addView(status);
			return;
		}
		for (Object o : PPConfig.sharedConfig().authProviders()) {
			Dictionary entry = (Dictionary) o;
			if (!"Subscription".equals(entry.objectForKey("Type"))) continue;
			for (final String sku : (ArrayList<String>) entry.objectForKey("Subscription SKUs")) {
				String price = subs.price(sku);
				Button button = new Button(this);
				button.setText(StringUtils.getLocalizedString("pugpig_account_subscribe", "Subscribe") + (price != null ? " " + price : ""));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(sku);
						subs.subscribe(sku);
					}
				});
				layout.addView(button);
			}
		}
	}
}
