/*
 * Sends the app's analytics to Google Analytics through one Tracker created in init, which must
 * run before any other method because every hit goes through that tracker. Screen views and most
 * events carry the shared _customDimensions map, which syncContext rebuilds from the base context
 * (feed, orientation, connectivity, subscriber status, edition and page fields) plus numbered
 * custom user properties. Events about a specific document, scrapbook action or filter build their
 * own dimension map from a page context instead. Each track method chooses an event action, a
 * category (usually the current screen name, or "/Internal" for background work), an optional
 * label and an optional numeric value.
 */
package com.altero.pugpig.net.analytics;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KGGoogleAnalytics extends KGAnalyticsContext {
	
	/**
	 * Created in init and used by every later call; before init it is null, so any hit or setter
	 * would throw.
	 */
	private Tracker _tracker;
	
	/**
	 * Category for events that happen without a user looking at a screen, such as downloads,
	 * pushes and feed checks.
	 */
	private static String KGInternalCategory = "/Internal";
	
	/**
	 * Sentinel returned by indexForCustomDimension when a key does not map to a usable dimension
	 * slot.
	 */
	private static int NotFound = Integer.MIN_VALUE; 
	
	/**
	 * Reads the tracking id and the anonymize flag from settings, sets log level 0 on the Google
	 * Analytics logger, and wraps the existing default uncaught-exception handler in an
	 * ExceptionReporter. Crashes are then reported through this tracker and still passed on to the
	 * earlier handler.
	 */
	@Override
	public Object init(Dictionary settings)
	{
		String trackingId = (String)settings.objectForKey("Google Analytics Tracking ID");
		boolean anonymizeIp = settings.boolForKey("Anonymize IP");
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
		analytics.getLogger().setLogLevel(0);
		_tracker = analytics.newTracker(trackingId);
		_tracker.setAnonymizeIp(anonymizeIp);
		
		// Starts empty so createScreenViewBuilder has a map to iterate even before the first
		// syncContext.
		_customDimensions = new HashMap<Integer, String>();
		
		// report uncaught exceptions
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(_tracker, Thread.getDefaultUncaughtExceptionHandler(), Application.context());
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		
		return super.init();
	}
	
	@Override
	public void setVersion(String version) {
		super.setVersion(version);
		_tracker.setAppVersion(version);
	} 

	@Override
	public void setAppName(String appName) {
		super.setAppName(appName);
		_tracker.setAppName(appName);
	}
	
	@Override
	public void setFeedName(String feedName) {
		super.setFeedName(feedName);
		syncContext();
	}
	
	@Override
	public void updateConnectivity() {
		super.updateConnectivity();
		syncContext();
	}

    @Override
	public void updateDeviceOrientation(Notification note) {
		super.updateDeviceOrientation(note);
		syncContext();
	}
	
	@Override
	public void trackSubscriptionPurchase(String identifier, String currency, double price) {
		super.trackSubscriptionPurchase(identifier, currency, price);
		syncContext();
		
		trackEvent("SubscriptionPurchase", identifier);
	}
	
	@Override
	public void trackSingleIssuePurchase(String identifier, String currency, double price) {
		super.trackSingleIssuePurchase(identifier, currency, price);
		syncContext();
		
		trackEvent("SingleIssuePurchase", identifier);
	}
	
	@Override
	public void setCustomUserProperties(Dictionary prop)
	{
		super.setCustomUserProperties(prop);
		syncContext();
	}
	
	/**
	 * Rebuilds the shared dimension map and swaps it in whole, so screen views and events after
	 * this call use the new values. Calling customDimensionsForContext here also clears the custom
	 * screen properties.
	 */
	@Override
    public void syncContext() {
		HashMap<Integer, String> dict = customDimensionsForContext(context());
		if (dict == null) {
			dict = new HashMap<Integer, String>();
		}
		
		// Slots 1 to 4 are always written, even when the context value is null.
		dict.put(KGGACustomDimensions.Feed, (String)context().objectForKey("KGAnalyticsContextFeed"));
        dict.put(KGGACustomDimensions.Orientation, (String)context().objectForKey("KGAnalyticsContextOrientation"));
        dict.put(KGGACustomDimensions.Connectivity, (String)context().objectForKey("KGAnalyticsContextConnetivity"));
        dict.put(KGGACustomDimensions.SubscriberStatus, (String)context().objectForKey("KGAnalyticsContextSubscriberStatus"));
        
		String uid = null;
		// Only user properties whose key resolves to a slot of 18 or more are copied. For example,
		// a key ending in "/Region#20" with value "North" sets slot 20 to "North".
		for (String key : customUserProperties().allKeys()) {
			Integer index = indexForCustomDimension(key);
			if (index != NotFound) {
				
				Object value = customUserProperties().objectForKey(key);
				//  If the value is an array pick the first value. 
				String joinedString = null;
				// A list contributes its first element only, and an empty list would throw here;
				// values that are neither a list nor a String are skipped.
				if (value instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<String> array = (ArrayList<String>)value;
					joinedString = array.get(0);
				}
				else if (value instanceof String) {
					joinedString = (String)value;
				}
				if (joinedString != null) {
					dict.put(index, joinedString);
					
					// The user id property is also sent as the tracker's uid, not only as a
					// dimension.
					if (key.contains("http://schema.pugpig.com/custom_analytics/UserID")) {
						uid = joinedString;
					}
				}
			}
		}
		// When no user id property was found this passes null, so a uid set by an earlier sync is
		// replaced on later hits.
		_tracker.set("&uid", uid);
		
		setCustomDimensions(dict);
    }
	
	/**
	 * Maps a custom analytics key to a dimension index. The key must start with the schema prefix
	 * and hold a '#' followed by a number that Integer.decode accepts. For
	 * "…/custom_analytics/Region#20" the name is "Region#20", the suffix "20" gives 20, and 20 is
	 * returned. For "#5" the result is NotFound because 5 is below 18, so keys can never overwrite
	 * the fixed slots 1 to 11. A suffix that is not a number makes decode throw
	 * NumberFormatException to the caller.
	 */
	Integer indexForCustomDimension(String key) {
		Integer index = NotFound;
		
		if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
			String name = key.replace("http://schema.pugpig.com/custom_analytics/", "");
			int indexOfNumber = name.indexOf('#');
			if (indexOfNumber != -1) {
				String numberString = name.substring(indexOfNumber + 1);
				index = Integer.decode(numberString);
				if (index < 18) {
					index = NotFound;
				}
			}
		}
		
		return index;
	}
	
	@Override
	public void setScreen(String screenName, Document document) {
		super.setScreen(screenName, document);
		sendScreenViewEvent(screenName);
	}
	
	/**
	 * Delegates with a null document so the base class and screenNameForPage work out the page
	 * from the control alone.
	 */
	@Override
	public void setPageViewInPageControl(PagedDocControl pageControl) {
		setPageViewInPageControl(pageControl, (Document) null);
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
		super.setPageViewInPageControl(pageControl, document);
		sendScreenViewEvent(screenNameForPage(pageControl, document));
	}
	
	/**
	 * The three public overloads use the current screen name as category and the shared dimension
	 * map from the last syncContext.
	 */
	public void trackEvent(String action)
	{
		trackEvent(action, currentScreen(), null, null, customDimensions());
	}
	
	public void trackEvent(String action, String label, Number value) {
		trackEvent(action, currentScreen(), label, value, customDimensions());
	}	
	
	public void trackEvent(String action, String label) {
		trackEvent(action, currentScreen(), label, null, customDimensions());
	}
	
	/**
	 * Document events send the document's uuid as label and attach only the edition and page
	 * dimensions built for that document, not the shared feed and connectivity slots.
	 */
	@Override
	public void trackArchive(Document d)
	{
		trackEvent("ArchiveClicked", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}
	
	@Override
	public void trackDownloadAction(Document d)
	{
		trackEvent("DownloadClicked", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}
	
	@Override
	public void trackUpdateAction(Document d)
	{
		trackEvent("UpdateClicked", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));		
	}
	
	@Override
	public void trackDocumentOpen(Document d)
	{
		trackEvent("EditionOpened", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}
	
	@Override
	public void trackBuyAction(Document d)
	{
		trackEvent("BuyClicked", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}

	@Override
	public void trackPreviewAction(Document d)
	{
		trackEvent("PreviewClicked", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}

	@Override
	public void trackPreviewOpen(Document d)
	{
		trackEvent("PreviewOpened", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}
		
	@Override
	public void trackRefreshAction(Document d)
	{
		trackEvent("RefreshClicked", currentScreen(), d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}
	
	@Override
	public void trackSubscriptionAction()
	{
		trackEvent("SubscriptionClicked");
	}
	
	@Override
	public void trackSubscriptionChosen(String identifier)
	{
		trackEvent("SubscriptionChosen", identifier);
	}
	
	@Override
	public void trackExternalLinkOpened(String link)
	{
		trackEvent("ExternalLinkOpened", link);
	}
	
	@Override
	public void trackFullScreenImage(String imagePath)
	{
		trackEvent("FullScreenImage", imagePath);
	}
	
	@Override
	public void trackTableOfContentsHidden(boolean hideTableOfContents)
	{
		// Passing true sends "TableOfContentsClosed" and false sends "TableOfContentsOpened";
		// trackNavigatorHidden follows the same pattern.
		trackEvent(String.format("TableOfContents%s", hideTableOfContents ? "Closed" : "Opened"));
	}
	
	@Override
	public void trackTableOfContentsItemClicked()
	{
		trackEvent("TableOfContentsItemClicked");
	}

	@Override
	public void trackNavigatorHidden(boolean hideNavigator)
	{
		trackEvent(String.format("Navigator%s", hideNavigator ? "Closed" : "Opened"));
	}
	
	@Override
	public void trackNavigatorItemClicked()
	{
		trackEvent("NavigatorItemClicked");
	}

	@Override
	public void trackShareOpened()
	{
		trackEvent("ShareOpened");
	}
	
	@Override
	public void trackAddToScrapbook(Scrapbook scrapbook)
	{
		// The label is the page name in the current context, while the dimensions come from a
		// context built with no document.
		trackEvent("AddToScrapbook", currentScreen(), (String)context().objectForKey("KGAnalyticsContextPageName"), null, customDimensionsForContext(contextForPage(null, null)));
	}
	
	@Override
	public void trackRemoveFromScrapbook(Scrapbook scrapbook)
	{
		trackEvent("RemoveFromScrapbook", currentScreen(), (String)context().objectForKey("KGAnalyticsContextPageName"), null, customDimensionsForContext(contextForPage(null, null)));
	}
	
	@Override
	public void trackTextResize(String fontSize)
	{
		trackEvent("TextResize", fontSize);
	}
	
	@Override
	public void trackFilterClicked(String filterName)
	{
		trackEvent("Filter", currentScreen(), filterName, null, customDimensionsForContext(contextForPage(null, null)));
	}
	
	/**
	 * Syncs before sending so the Login event already carries the updated subscriber status and
	 * user id.
	 */
	@Override
	public void trackLogin() {
		super.trackLogin();
		syncContext();
		trackEvent("Login");
	}
	
	/**
	 * Turns the auth error code into a readable label under the fixed action "LoginFailed". Codes
	 * other than -1, -2, -4, -7 and -9 leave the label null.
	 */
	@Override
	public void trackLoginFailedWithError(AuthError error) {
		String action = null;
		if (error.code() == -2) {
            action = "KGAuthErrorNetworkFailure";
        }
        else if (error.code() == -4) {
            action = "KGAuthErrorSubscriptionExpired";
        }
        else if (error.code() == -7) {
            action = "KGAuthErrorSignIn";
        }
        else if (error.code() == -9) {
            action = "KGAuthErrorNoInternetConnection";
        }
        else if (error.code() == -1) {
            action = "KGAuthErrorUnknown";
        }      
        trackEvent("LoginFailed", action);
	}
	
	@Override
	public void trackLogout() {
		trackEvent("Logout");
	}

	@Override
	public void trackBackgroundPushReceived()
	{
		// Background events pass null dimensions, so createEventBuilder attaches none.
		trackEvent("BackgroundPushReceived", KGInternalCategory, null, null, null);
	}
	
	@Override
	public void trackOPDSFeedChecked(String feedUrl)
	{
		trackEvent("OPDSFeedChecked", KGInternalCategory, feedUrl, null, null);
	}
	
	@Override
	public void trackRestorePurchases()
	{
		trackEvent("RestorePurchases");
	}

	@Override
	public void trackDownloadStart(Document d)
	{
		trackEvent("DownloadStarted", KGInternalCategory, d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}

	@Override
	public void trackDownloadEnd(Document d)
	{
		trackEvent("DownloadCompleted", KGInternalCategory, d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}

	@Override
	public void trackDownloadFailed(Document d)
	{
		trackEvent("DownloadFailed", KGInternalCategory, d.uuid(), null, customDimensionsForContext(contextForPage(null, d)));
	}
	
	/**
	 * Splits detail on '=' into a label and an optional integer value. "score=5" gives label
	 * "score" and value 5; "score=abc" keeps the label and drops the value; "score" gives a label
	 * only.
	 */
	@Override
	public void trackCustomHTMLInteraction(String detail) {
		
		String label = null;
		Integer value = null;
		ArrayList<String> components = StringUtils.componentsSeparatedByString(detail, "=");
		if (components != null && components.size() > 0) {
			label = components.get(0);
		}
		if (components != null && components.size() > 1 && components.get(1) != null) {
			try {
				value = Integer.parseInt(components.get(1));
			}
			catch (NumberFormatException exception) {}
		}
		
		trackEvent("CustomHTMLInteraction", label, value);
	}
	
	/**
	 * Does nothing when no activity type was chosen; otherwise records it as a "Post" share.
	 */
	@Override
	public void trackShare(PagedDocControl pageControl, String activityType, boolean completed) {
		if (activityType != null) {
			String action = "Post";
			trackShare(pageControl, activityType, action, completed);
		}
	}
	
	/**
	 * The page control's data source must be a DocumentExtendedDataSource. In this call the
	 * "service:action" text is passed as the category and the page's external URL as the label, so
	 * sharing by "Mail" sends category "Mail:Post" with the URL as label.
	 */
	public void trackShare(PagedDocControl pageControl, String serviceName, String action, boolean completed) {
		DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)pageControl.dataSource();
		String shareURL = dataSource.externalURLForPageNumber(pageControl.pageNumber()).toExternalForm();
		String label = String.format("%s:%s", serviceName, action);
		if (completed) {
			trackEvent("Share", label, shareURL, null, customDimensions());
		} else {
			trackEvent("ShareFailed", label, shareURL, null, customDimensions());
		}
	}

	@Override
	public void trackSearchOpened() {
		trackEvent("SearchOpened");
	}
	
	@Override
	public void trackSearchPerformed(SearchControl searchControl) {
		trackEvent("SearchPerformed", searchControl.searchTerm());
	}
	
	@Override
	public void trackSoundPlayerOpened() {
		trackEvent("SoundPlayerOpened");
	}
	
	@Override
	public void trackSoundStarted(String fileName) {
		trackEvent("SoundStarted", fileName);
	}
	
	@Override
	public void trackSoundStopped(String fileName) {
		trackEvent("SoundStopped", fileName);
	}
	
	@Override
	public void trackPromoClicked(String name) {
		trackEvent("PromoClicked", name);
	}
	
	@Override
	public void trackProductShared(String productID) {
		trackEvent("ProductShare", productID);
	}
	
	@Override
	public void trackProductShopped(String productID) {
		trackEvent("ProductShop", productID);
	}
	
	@Override
	public void trackProductTapped(String productID) {
		trackEvent("ProductTapped", productID);
	}
	
	@Override
	public void trackWishlistAdd(String name) {
		trackEvent("WishlistAdd", name);
	}
	
	@Override
	public void trackWishlistRemove(String name) {
		trackEvent("WishlistRemove", name);
	}
	
	@Override
	public void trackWishlistClear(String name) {
		trackEvent("WishlistClear", name);
	}
	
	@Override
	public void trackWishlistShare(String name) {
		trackEvent("trackWishlistShare", name);
	}
	
	/**
	 * The eventType argument becomes the hit's action and the action argument becomes its
	 * category.
	 */
	@Override
	public void trackCurrentScreenEvent(String eventType, String action, ArrayList<String> parameters) {
		trackEvent(eventType, action, labelForParameters(parameters), null, customDimensions());
	}
	
	@Override
	public void trackCurrentScreenEvent(String eventType, ArrayList<String> parameters) {
		trackEvent(eventType, labelForParameters(parameters));
	}
		
	/**
	 * Sends to the internal category. Document dimensions are attached only when a document is
	 * given; otherwise the hit has no custom dimensions.
	 */
	@Override
	public void trackBackgroundEvent(String eventType, Document document, ArrayList<String> parameters) {
		HashMap<Integer, String> dict = null;
		if (document != null) {
			dict = customDimensionsForContext(contextForPage(null, document));
		}
		trackEvent(eventType, KGInternalCategory, labelForParameters(parameters), null, dict);
	}
	
	/**
	 * Returns the trimmed text after the last ':' in the first parameter, so "Section: Sports"
	 * gives "Sports". A parameter without ':' is trimmed whole. A null or empty list gives null.
	 */
	String labelForParameters(ArrayList<String> parameters) {
		String label = null;
		if (parameters != null && parameters.size() > 0) {
			ArrayList<String> components = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
			String lastComponent = "";
			if (components != null) {
				lastComponent = components.get(components.size() - 1);
			}
			label = StringUtils.stringByTrimmingWhitespaceCharacters(lastComponent);
		}
	
		return label;
	}
	
	/**
	 * Opt-out is set on the shared GoogleAnalytics instance, so it applies to the whole app, not
	 * just this tracker.
	 */
	@Override
	public void setEnabled(boolean shouldEnable)
	{
		GoogleAnalytics.getInstance(Application.context()).setAppOptOut(!shouldEnable);
	}
	
	// Used for custom dimensions 
	
	private HashMap<Integer, String> _customDimensions;
	
	HashMap<Integer, String> customDimensions() {
		return _customDimensions;
	}
	void setCustomDimensions(HashMap<Integer, String> customDimensions) {
		_customDimensions = customDimensions;
	}
	
	/**
	 * Copies only the edition and page fields that are present into slots 5 to 11, then adds
	 * screen properties that resolve to slots of 18 or more. It always returns a new map and
	 * clears the custom screen properties afterwards, so those properties reach exactly one
	 * dimension map.
	 */
	private HashMap<Integer, String> customDimensionsForContext(Dictionary context) {
		HashMap<Integer, String> dict = new HashMap<Integer, String>();
		
		if (context.objectForKey("KGAnalyticsContextEditionName") != null) {
			dict.put(KGGACustomDimensions.EditionName, (String)context.objectForKey("KGAnalyticsContextEditionName"));
		}
        if (context.objectForKey("KGAnalyticsContextEditionCost") != null) {
			dict.put(KGGACustomDimensions.EditionCost, (String)context.objectForKey("KGAnalyticsContextEditionCost"));
        }
        if (context.objectForKey("KGAnalyticsContextPageType") != null) {
			dict.put(KGGACustomDimensions.PageType, (String)context.objectForKey("KGAnalyticsContextPageType"));
		}
        if (context.objectForKey("KGAnalyticsContextPageNumber") != null) {
			dict.put(KGGACustomDimensions.PageNumber, (String)context.objectForKey("KGAnalyticsContextPageNumber"));
		}
        if (context.objectForKey("KGAnalyticsContextPageName") != null) {
			dict.put(KGGACustomDimensions.PageName, (String)context.objectForKey("KGAnalyticsContextPageName"));
		}
        if (context.objectForKey("KGAnalyticsContextSection") != null) {
			dict.put(KGGACustomDimensions.Section, (String)context.objectForKey("KGAnalyticsContextSection"));
		}
        if (context.objectForKey("KGAnalyticsContextAuthor") != null) {
			dict.put(KGGACustomDimensions.Author, (String)context.objectForKey("KGAnalyticsContextAuthor"));
		}
		for (String key : customScreenProperties().allKeys()) {
			Integer index = indexForCustomDimension(key);
			if (index != NotFound) {
				dict.put(index, (String)customScreenProperties().objectForKey(key));
			}
		}
        
        setCustomScreenProperties(null);
		return dict;
	}
    
    /**
     * A null map yields a builder with no custom dimensions.
     */
    private HitBuilders.EventBuilder createEventBuilder(HashMap<Integer, String> customDimensions) {
    	HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
    	if (customDimensions != null) {
    		for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
    			builder.setCustomDimension(entry.getKey(), entry.getValue());
    		}
    	}
    	return builder;
    }
    
    /**
     * Reads the shared map directly, so it depends on init or syncContext having set it.
     */
    private HitBuilders.ScreenViewBuilder createScreenViewBuilder() {
    	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
    	for (Map.Entry<Integer, String> entry : customDimensions().entrySet()) {
			builder.setCustomDimension(entry.getKey(), entry.getValue());
		}
    	return builder;
    }
    
	/**
	 * Syncs first so the screen view carries current dimensions. The screen name stays set on the
	 * tracker for later hits.
	 */
	private void sendScreenViewEvent(String screenName) {
		syncContext();
        _tracker.setScreenName(screenName);
        _tracker.send(createScreenViewBuilder().build());
    }
	
	/**
	 * Builds and sends one event hit; the value is converted with longValue and is set only when
	 * given, so fractional values are truncated.
	 */
	private void trackEvent(String action, String category, String label, Number value, HashMap<Integer, String> customDimensions) {
		HitBuilders.EventBuilder eventBuilder = createEventBuilder(customDimensions);
		if (value != null)
			eventBuilder.setValue(value.longValue());
        _tracker.send(eventBuilder
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
    
	/**
	 * Fixed dimension slots written by syncContext (1 to 4) and customDimensionsForContext (5 to
	 * 11); custom properties use slots 18 and up.
	 */
	class KGGACustomDimensions {
		public static final int Feed = 1;
        public static final int Orientation = 2;
        public static final int Connectivity = 3;
        public static final int SubscriberStatus = 4;
        public static final int EditionName = 5;
        public static final int EditionCost = 6;
        public static final int PageType = 7;
        public static final int PageNumber = 8;
        public static final int PageName = 9;
        public static final int Section = 10;
        public static final int Author = 11;
	}

}
