package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGParsePushNotificationProvider;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPNotifications;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's delegate, named by the manifest's "ApplicationDelegate" meta-data and made by
 * Application.initialise. At launch it loads the active OPDS feed into the DocumentManager; it
 * takes the app back to the start screen (the launcher activity, StartViewController).
 */
public class AppDelegate implements ApplicationDelegate {

	/** UserDefaults key of the feed URL chosen with resetActiveEndpoint. */
	static final String ACTIVE_ENDPOINT_KEY = "KGActiveEndpoint";

	public AppDelegate() {
	}

	// ******************************** life cycle ******************************** //

	/**
	 * The DocumentManager's downloads ask a PPDownloadDelegate (the feed's credentials, retries of
	 * failed assets); purchases, analytics and push are set up; then the active feed loads.
	 */
	public void didFinishLaunching() {
		DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
		setUpServices();
		loadActiveEndpoint();
	}

	/** Back from the background: the feed may list new issues since. */
	public void willEnterForeground() {
		loadActiveEndpoint();
	}

	public void didBecomeActive() {
	}

	public void didEnterBackground() {
	}

	public void willResignActive() {
	}

	// ******************************** feed ******************************** //

	/**
	 * The URL of the OPDS feed the library shows: the one chosen with resetActiveEndpoint, else
	 * the first of Config "OPDS Feeds"; null when there is none.
	 */
	public String activeEndpoint() {
		String endpoint = new UserDefaults().stringForKey(ACTIVE_ENDPOINT_KEY);
		if (endpoint == null) {
			ArrayList feeds = PPConfig.sharedConfig().endpoints();
			if (feeds.size() > 0)
				endpoint = (String)((Dictionary)feeds.get(0)).objectForKey("URL");
		}
		return endpoint;
	}

	/**
	 * The "user:password" of the active feed URL (http://user:password@host/...), which the
	 * download delegate sends as Basic authorisation with the feed request; null when it has none.
	 */
	public String activeGlobalAuthCredentials() {
		URL url = URLUtils.URLWithString(activeEndpoint());
		return url != null ? url.getUserInfo() : null;
	}

	/**
	 * Makes the feed at the URL the active one, kept for later starts, loads it and returns to the
	 * start screen, which shows it.
	 */
	public void resetActiveEndpoint(String url) {
		UserDefaults defaults = new UserDefaults();
		defaults.setObject(url, ACTIVE_ENDPOINT_KEY);
		defaults.synchronize();
		DocumentManager.sharedManager().loadEndpoint(url);
		returnToDocumentPicker();
	}

	private void loadActiveEndpoint() {
		String endpoint = activeEndpoint();
		if (endpoint != null)
			DocumentManager.sharedManager().loadEndpoint(endpoint);
	}

	/**
	 * The "refresh" toolbar icon: reloads the feed; when it shows that the document being read has
	 * an update, the update is downloaded. False when there is no feed.
	 */
	public boolean updateCurrentDocument() {
		String endpoint = activeEndpoint();
		if (endpoint == null)
			return false;
		NotificationCenter.removeObserver(this, DocumentManager.OPDSChangedNotification, null);
		NotificationCenter.addObserver(this, "updateCurrentDocumentFromFeed", DocumentManager.OPDSChangedNotification, null);
		DocumentManager.sharedManager().loadEndpoint(endpoint);
		return true;
	}

	/** Called by name when the feed has loaded after updateCurrentDocument. */
	void updateCurrentDocumentFromFeed() {
		NotificationCenter.removeObserver(this, DocumentManager.OPDSChangedNotification, null);
		Document document = DocumentManager.sharedManager().currentlyReadingDocument();
		if (document != null && document.state() == 1)	// update available
			document.authoriseAndDownload();
	}

	// ******************************** start screen ******************************** //

	/**
	 * Brings the start screen (the launcher activity) to the front, closing the screens above it.
	 * Works from any context, also from an activity that finishes at once (DeepLinkHelper).
	 */
	public boolean returnToDocumentPicker() {
		Context context = Application.context();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null)
			return false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}

	/** Shows the start screen, for a link the app does not handle. */
	public void showSplashScreen() {
		returnToDocumentPicker();
	}

	// ******************************** services ******************************** //

	/**
	 * Purchases (the authorisation providers of Config "Authorisation"), analytics (the back ends
	 * of Config "Analytics"), push (Parse, set up by KGParseApplication) and the feed's load time
	 * for the "refreshed ago" label.
	 */
	private void setUpServices() {
		PPPurchasesManager.sharedManager();
		KGAnalyticsHelper.createSharedInstanceWithConfig(PPAnalyticsManager.sharedInstance());
		KGPushProviderManager.sharedInstance().addPushProvider((KGPushProvider)new KGParsePushNotificationProvider().init(PPConfig.sharedConfig().pushProviderDictionary()));
		NotificationCenter.addObserver(feedObserver, "feedLoaded", DocumentManager.OPDSChangedNotification, null);
	}

	/** The reader's "refreshed … ago" label (continuous mode), set by ContentViewController. */
	public Label refreshedAgoLabel;

	/** When the feed last loaded; null before it has. */
	private Date feedLoadedDate;

	/** A separate observer, as updateCurrentDocument removes this delegate's feed observers. */
	private final Object feedObserver = new Object() {
		void feedLoaded() {
			feedLoadedDate = new Date();
			updateRefreshedAgoLabel();
		}
	};

	/** Writes when the feed last loaded into refreshedAgoLabel, e.g. "Refreshed 5 minutes ago". */
	public void updateRefreshedAgoLabel() {
		if (refreshedAgoLabel == null)
			return;
		refreshedAgoLabel.setText(feedLoadedDate == null ? "" : String.format("%s %s",
				StringUtils.getLocalizedString("pugpig_label_refreshed", "Refreshed"),
				DateUtils.getRelativeTimeSpanString(feedLoadedDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)));
	}

	// ******************************** reader ******************************** //

	/** Opens the document in the reader at its saved position. */
	public void openDocument(Document document) {
		openDocument(document, -1);
	}

	/**
	 * Opens the document in the reader at the page, or at its saved position for page -1. A
	 * document of one web page (a custom data source) opens in the browser instead.
	 */
	public void openDocument(final Document document, final int pageNumber) {
		if (PPDataSourceUtils.isCustomDataSource(document.dataSource())) {
			final URL page = document.dataSource().urlForPageNumber(0);
			present(ViewLauncher.launcherForClass(BrowserViewController.class).onInit(new RunnableWith<ViewController>() {
				public void run(ViewController vc) {
					((BrowserViewController)vc).loadURL(page);
				}
			}));
			return;
		}
		present(ViewLauncher.launcherForClass(DocumentViewController.class).onLoad(new RunnableWith<ViewController>() {
			public void run(ViewController vc) {
				DocumentViewController reader = (DocumentViewController)vc;
				reader.openDocument(document);
				if (pageNumber != -1)
					reader.goToDeepLinkPage(pageNumber);
			}
		}));
	}

	/**
	 * Asks whether to remove the document's downloaded content and runs the action if so.
	 * Returns the dialog shown.
	 */
	public Object archiveDialog(Document document, final Runnable onArchive) {
		AlertDialog dialog = new AlertDialog.Builder(Application.topActivity())
				.setTitle(StringUtils.getLocalizedString("pugpig_alert_title_archive", "Archive"))
				.setMessage(String.format(StringUtils.getLocalizedString("pugpig_alert_message_archive", "Remove the downloaded %s from this device?"), document.name()))
				.setNegativeButton(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"), null)
				.setPositiveButton(StringUtils.getLocalizedString("pugpig_button_ok", "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						onArchive.run();
					}
				})
				.create();
		dialog.show();
		return dialog;
	}

	/** Stores night mode ("KGNightMode") and tells the open pages. */
	public boolean toggleNightMode(boolean enable) {
		UserDefaults defaults = new UserDefaults();
		defaults.setBool(enable, "KGNightMode");
		defaults.synchronize();
		NotificationCenter.postNotification(PPNotifications.NightModeChange, this);
		return true;
	}

	/** The text sizes the "textresize" icon steps through, in percent of the pages' own. */
	static final int[] TEXT_SIZES = {100, 115, 130, 85};

	/**
	 * Stores the text size ("fontSize", in percent; 0 = not set = 100) and tells the open pages;
	 * -1 steps to the next of TEXT_SIZES after the current size.
	 */
	public boolean textResize(int size) {
		if (size < 0) {
			int current = Math.round(new UserDefaults().floatForKey("fontSize"));
			size = TEXT_SIZES[0];
			for (int i = 0; i < TEXT_SIZES.length; i++)
				if (TEXT_SIZES[i] == (current == 0 ? 100 : current))
					size = TEXT_SIZES[(i + 1) % TEXT_SIZES.length];
		}
		Application.preferences().edit().putFloat("fontSize", size).commit();
		PPAnalyticsManager.sharedInstance().trackTextResize(size + "%");
		NotificationCenter.postNotification(PPNotifications.TextSizeChange, this);
		return true;
	}

	// ******************************** scrapbook, settings, account ******************************** //

	private Scrapbook scrapbook;

	/** The saved pages; null when Config "Features"/"Enable Scrapbooking" turns them off. */
	public Scrapbook scrapbook() {
		if (scrapbook == null && PPConfig.sharedConfig().enableScrapbooking())
			scrapbook = new Scrapbook();
		return scrapbook;
	}

	public boolean openScrapbook() {
		return scrapbook() != null && present(ViewLauncher.launcherForClass(ScrapbookingViewController.class));
	}

	public boolean showSettings() {
		return present(ViewLauncher.launcherForClass(SettingsViewController.class));
	}

	public boolean showAccount() {
		return present(ViewLauncher.launcherForClass(AccountViewController.class));
	}

	/** The account screen at its in-app purchases, where the subscription is bought. */
	public boolean showSubscribe() {
		return present(ViewLauncher.launcherForClass(AccountViewController.class, "account_inapp_purchases"));
	}

	/** Presents the screen over the top one; false when no screen is up. */
	private boolean present(ViewLauncher launcher) {
		ViewController top = Application.topViewController();
		if (top == null)
			return false;
		top.presentViewController(launcher);
		return true;
	}
}
