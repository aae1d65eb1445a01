/*
 * Sells and unlocks content through Google Play in-app billing, and trades each owned purchase for
 * server credentials. A caller's request is queued as a product-id/handler pair in
 * pendingCredentialsRequests. processPendingCredentialRequests takes the head pair and either
 * launches the purchase flow or, once the product is owned, sends its signature and JSON to the
 * auth endpoint. The XML reply answers every queued handler for that product before the next pair
 * is processed. The helper, cached inventory, public key and fetch flag are static, so all
 * instances share them, and setPublicKey must be called before construction.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleAuthorisation implements Authorisation {
	
	/**
	 * Shared cache of owned purchases and prices. Its mSkuLookups list records which skus were
	 * already queried, and an empty list makes the next fetch also query owned purchases.
	 */
	static Inventory inventory = new Inventory();
	/**
	 * Set while a queryInventoryAsync call is in flight, so fetchInventory reschedules itself
	 * instead of starting a second query.
	 */
	static boolean fetchingInventory = false;
	static String base64EncodedPublicKey;
	/**
	 * Counter for request codes; it starts at 1000, so the first payload handed out is 1001.
	 */
	static int requestCode = 1000;
	/**
	 * Null until billing setup reports back, then true or false; storeIsAvailable returns it as
	 * is.
	 */
	static Boolean storeIsAvailableFlag = null;
	static boolean testMode = false;
	
	/**
	 * True from when a queued request starts being handled until the queue is found empty; a new
	 * request only kicks the queue while it is false.
	 */
	boolean processingRequests;
	String skuPrefix, authEndPoint;
	/**
	 * Flat list of pairs: an even index holds the lowercased product id and the next index its
	 * AuthCompletionHandler, e.g. [a1, h1, a1, h2, b2, h3]. Entries are added and removed two at a
	 * time.
	 */
	ArrayList pendingCredentialsRequests = new ArrayList();
	/**
	 * Maps each purchase request code to the product it was launched for. A product present here
	 * has a purchase or validation in progress, so it is not launched again.
	 */
	Map<Integer, String> developerPayloads = new HashMap<Integer, String>();
	
	/**
	 * Each payload serves both as the activity request code and, as a string, as the developer
	 * payload of the purchase.
	 */
	int newDeveloperPayload() {
		return ++requestCode;
	}

    /**
     * Reverse lookup by product. Returns 0 when the product has no request in progress, so
     * removing key 0 later leaves the map unchanged.
     */
    int getDeveloperPayload(String sku) {
        for (int i : developerPayloads.keySet()) {
            if (developerPayloads.get(i).equals(sku)) return i;
        }
        return 0;
    }
	
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	// The helper object
    static IabHelper mHelper;
    
    GoogleAuthorisation() {}
    

    /**
     * googleAuthBaseUrl becomes a format string whose three query parameters are filled in by
     * validateAccess. baseSku is lowercased into skuPrefix, which every handled product id must
     * start with. The selector strings passed to NotificationCenter name methods of this class and
     * must match them.
     */
    public GoogleAuthorisation(String googleAuthBaseUrl, String baseSku) {
    	if (base64EncodedPublicKey == null) {
    		throw new java.lang.InstantiationError("GoogleAuthorisation.setPublicKey() must be set to your base64 encoded key before creating any GoogleAuthorisation objects.");
    	}

        authEndPoint = googleAuthBaseUrl + "?sku=%s&sig=%s&data=%s";
        skuPrefix = consistentProductId(baseSku);
        
        connectToGooglePlay();
        
        NotificationCenter.addObserver(this, "fetchInventory", Application.DidFinishLaunchingNotification, null);
        NotificationCenter.addObserver(this, "fetchInventory", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "fetchInventory", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "disconnectFromGooglePlay", Application.WillTerminateNotification, null);
        if (!subscriptionMode()) { //Generic subscriptions shouldn't refetch.
            NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);
        }
    }
    
    
    public static void setPublicKey(String encodedPublicKey) {
    	base64EncodedPublicKey = encodedPublicKey;
    }
    

	@Override
	public boolean hasPurchasedProductIdentifier(String productID) {
        // Lowercasing first makes both the prefix test and the inventory lookup case-insensitive,
        // e.g. "MAG.Issue1" matches prefix "mag".
        String consistentProductID = consistentProductId(productID);
        if (consistentProductID.startsWith(skuPrefix)) {

            Purchase p = inventory.getPurchase(consistentProductID);
			if (p==null) return false;
			return verifyDeveloperPayload(p);
        }
        return false;
	}

	@Override
	public void requestCredentialsForProductIdentifier(String identifier, final AuthCompletionHandler receiver) {
        // Starts billing setup if needed; queued requests then wait until the helper is ready.
        connectToGooglePlay();

        String consistentProductId = consistentProductId(identifier);
        if (!consistentProductId.startsWith(skuPrefix)) {
            // Products outside this store's prefix fail at once with AuthError(-1) and are never
            // queued.
            receiver.run(consistentProductId, null, null, null, new AuthError(-1));
            return;
        }

		//First check if purchased, then check with server. In subscription mode the sku can be ambiguous, default to
		//the root sku.
		pendingCredentialsRequests.add(consistentProductId);
		pendingCredentialsRequests.add(receiver);
		
		//This will cascade
		if (!processingRequests) processPendingCredentialRequests();
        
	}

	
	/**
	 * Prices come from the shared inventory, which a fetch fills in for the skus it looked up.
	 */
	public String price(String sku) {
		String productID = consistentProductId(sku);
		return inventory.getPrice(productID);
	}
	
	
	public double priceValue(String sku) {
		String productID = consistentProductId(sku);
		return inventory.getPriceValue(productID);
	}
	
	
	public String priceCurrency(String sku) {
		String productID = consistentProductId(sku);
		return inventory.getPriceCurrency(productID);
	}
	
	
	/**
	 * When setup has not finished but the code matches the helper's pending purchase, the purchase
	 * listener is told the purchase failed with -1002 and false is returned. Otherwise the helper
	 * decides whether it handled the result.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) return false;
	    
		// Pass on the activity result to the helper for handling
		if (!mHelper.mSetupDone && mHelper.mRequestCode == requestCode) {
	        if (mHelper.mPurchaseListener==null) return false;

	        mHelper.logError("mHelper.mPurchaseListener needs to be handled despite setup not done");
	        mHelper.mPurchaseListener.onIabPurchaseFinished(
	                new IabResult(requestCode, -1002, "Null data in IAB result"),
	                null);
	        return false;
	    }

	    return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

    
    /**
     * Bridges the view controller's result callback to handleActivityResult, using the helper's
     * current request code because the callback carries none.
     */
    ViewController.IntentCompletionHandler viewResultListener = new ViewController.IntentCompletionHandler() {
  	  	@Override
  	  	public void run(int resultCode, Intent data) {
  	  		handleActivityResult(mHelper.mRequestCode, resultCode, data);
		}
	};
	
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	Authorisation.ChangeType changeType = Authorisation.ChangeType.error;
        	String sku = null;
        	if (purchase!=null) sku = purchase.getSku();
        	else if (developerPayloads!=null && developerPayloads.containsKey(result.getRequestCode())) sku = developerPayloads.get(result.getRequestCode());
        	
        	// Store codes map onto AuthError codes: -1005 and 1 give -3 flagged as cancelled, 2
        	// gives -2, 4 gives -5, and 7 gives -1 with an already-owned message plus a forced
        	// inventory refresh. Anything else gives -1.
        	if (result.isFailure()) {
        		mHelper.logError(result.getMessage());
				switch (result.getResponse()) {
				case -1005:
				case 1:
					processErrorMessage(result.getRequestCode(), -3, null, true);
					break;
				case 2:
					processErrorMessage(result.getRequestCode(), -2, null, false);
					break;
				case 4:
					processErrorMessage(result.getRequestCode(), -5, null, false);
					break;
				case 7:
					processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."), false );
					fetchInventory(true);
					break;
				default:
					// In test mode, a refunded test item also consumes the purchased test item so
					// it can be bought again.
					if (testMode && "android.test.refunded".equals(sku)) deleteTestPurchase("android.test.purchased");
					processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."), false);
				}
            }
            else if (!verifyDeveloperPayload(purchase)) {
	           mHelper.logError("Error purchasing. Authenticity verification failed.");
	           processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_verify_failed", "We could not verify this purchase."), false);
            }
	        else if (developerPayloads.containsKey(result.getRequestCode())) {
	        	sku = developerPayloads.get(result.getRequestCode());
	        	changeType = subscriptionMode() ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase;
	           	inventory.addPurchase(purchase);
	        }
            else {
	           mHelper.logError(String.format("Unknown payload: %d", result.getRequestCode()));
	           processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The purchase data could not be verified."), false);
            }
            
            NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(changeType, sku, purchase));
            processPendingCredentialRequests();
		}
    };
		
	
    /**
     * Runs only the head of the queue. Any delayed run is cancelled first so at most one is
     * scheduled, and while the helper is busy or not set up the method polls every 0.2 s. An owned
     * product (the root sku in subscription mode) goes to the server for validation. An unowned
     * one with no request in progress gets a new payload and a purchase flow. If a request for it
     * is already in progress, nothing happens until the listener or the validation callback runs
     * the queue again.
     */
    void processPendingCredentialRequests() {
    	
    	Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);
    	
    	if (!isHelperReady()) {
    		Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
    		return;
    	}
    	
    	if (pendingCredentialsRequests.size() > 0) {
    		String productID = (String)pendingCredentialsRequests.get(0);
    		String query = subscriptionMode() ? skuPrefix : productID;
    		processingRequests = true;
    		
    		if (hasPurchasedProductIdentifier(query)) {
    			validateAccess(productID);
    		}
    		else if (!developerPayloads.containsValue(productID)) {
    			if (isHelperReady()) {
	    			Integer oldDevPayload = newDeveloperPayload();
	    			developerPayloads.put(oldDevPayload, productID);
			    	// The payload is passed as the request code and, as text, as the developer
			    	// payload. Subscriptions use the "subs" type and single items "inapp".
			    	mHelper.launchPurchaseFlow(Application.topViewController(), productID, subscriptionMode() ? "subs" : "inapp", oldDevPayload, mPurchaseFinishedListener, oldDevPayload.toString(), viewResultListener);
				}
    		}
    	}
    	else processingRequests = false;
    	
    }
 		
	
    /**
     * Fails the handlers for the product tied to requestCode and frees that product for a new
     * purchase. An unknown request code does nothing.
     */
    void processErrorMessage(int requestCode, int errorCode, String message, boolean cancelled) {
    	if (developerPayloads.containsKey(requestCode)) {
    		String sku = developerPayloads.get(requestCode);
    		sendFailedNotifications(sku, errorCode, message, cancelled);
    		developerPayloads.remove(requestCode); //This is defo no longer in progress as we have failed at the client
    	}	
    }
    
    
    /**
     * Proves ownership to the server by URL-encoding the lowercased product id, the purchase
     * signature and the original purchase JSON into the endpoint format. In subscription mode the
     * purchase looked up is the root sku's, whatever product was asked for.
     */
    void validateAccess(final String productId) {
        final String consistentProductId = consistentProductId(productId);
		try {	
			final String pid = consistentProductId;
            Purchase purchase = inventory.getPurchase(subscriptionMode() ? skuPrefix : pid);
			String signature = purchase.getSignature(), data = purchase.getOriginalJson();
			
			final int developerPayload = getDeveloperPayload(pid);
			final String urlStr = String.format(authEndPoint, URLEncoder.encode(pid, "UTF-8"), URLEncoder.encode(signature, "UTF-8"), URLEncoder.encode(data, "UTF-8"));
			URLRequest urlRequest = new URLRequest(URLUtils.URLWithString(urlStr));
			new AsynchronousDownloader().initWithRequest(urlRequest, new AsynchronousDownloadCompletionHandler() {
				@Override
				public void run(URLResponse response, byte[] data, Exception e) {
					boolean sentOk = false;
					// -2 stays when the download failed or returned no body. A reply with a body
					// starts at -1, and a status of PurchaseCancelled or SubscriptionExpired turns
					// it into -3 or -4.
					int errorCode = -2;
					String errorMsg = null;
					if (data != null && e==null) {
						errorCode = -1;
						XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
						String errorStatus = parser.stringFromQuery("/error/@status");
						// The status may sit on a top-level error element or inside credentials,
						// but the message is only read from inside credentials.
						if (errorStatus==null) errorStatus = parser.stringFromQuery("/credentials/error/@status");
						errorMsg = parser.stringFromQuery("/credentials/error/@message");
						if (errorStatus!=null && errorStatus.length() > 0) {
							if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) errorCode = -3;
							else if (errorStatus.equalsIgnoreCase("SubscriptionExpired")) errorCode = -4;
						}
						String userId = parser.stringFromQuery("/credentials/userid");
						String password = parser.stringFromQuery("/credentials/password");
						Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
						// A reply counts as credentials when it has both a non-empty userid and
						// password, or at least one header; e.g. a single header with no userid
						// still succeeds.
						if ((userId != null && password != null && userId.length() > 0 && password.length() > 0) || 
								(headers != null && headers.count() > 0)) {
							sentOk = true;
							sendSuccessfulNotifications(pid, userId, password, headers);
						}
					}
					if (!sentOk) {
						sendFailedNotifications(pid, errorCode, errorMsg, false);
						NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(Authorisation.ChangeType.error, productId, null));
					}
					// Removing the payload here ends this product's in-progress mark before the
					// queue moves on.
					developerPayloads.remove(developerPayload);
					processPendingCredentialRequests();
				}
			});
		} catch (UnsupportedEncodingException ex) {}
    }
    
    
    /**
     * Answers every queued request for the product, not just the head: [a, h1, b, h2, a, h3] for a
     * runs h1 and h3 and leaves [b, h2]. After a removal pos stays put, because the next pair has
     * shifted into it.
     */
    void sendSuccessfulNotifications(String productID, String userName, String password, Dictionary headers) {
    	int pos = 0;
    	while (pos < pendingCredentialsRequests.size()) {
    		String pid = (String)pendingCredentialsRequests.get(pos);
			if (pid.equals(productID)) {
				AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(pos + 1);
				handler.run(pid, userName, password, headers, null);
				pendingCredentialsRequests.remove(pos);
				pendingCredentialsRequests.remove(pos);
				continue;
			}
			pos += 2;
    	}
    }
    
    
    /**
     * Walks the queue the same way as sendSuccessfulNotifications; one AuthError instance is
     * shared by every handler it calls.
     */
    void sendFailedNotifications(String productID, int errorCode, String errorMessage, boolean cancelled) {
    	
    	AuthError authError = new AuthError(errorCode, errorMessage, null, cancelled);
    	int pos = 0;
    	while (pos < pendingCredentialsRequests.size()) {
    		String pid = (String)pendingCredentialsRequests.get(pos);
    		if (pid.equals(productID)) {
    			AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(pos + 1);
    			handler.run(pid, null, null, null, authError);
    			pendingCredentialsRequests.remove(pos);
    			pendingCredentialsRequests.remove(pos);
    			continue;
    		}
    		pos += 2;
    	}
    }
    

    /**
     * No-argument form used by the notification observers and the delayed retries.
     */
    void fetchInventory() {
    	fetchInventory(false);
	}
    	
	// Queries the store for the items and subscriptions we own
    void fetchInventory(boolean forceLookup) {
    	Dispatch.cancelPreviousPerformRequestsWithSelector(this, "fetchInventory", null);
    	
    	if (forceLookup) {
    		inventory.mSkuLookups = new ArrayList<String>();
    	}
    	
    	connectToGooglePlay();
    	if (!isHelperReady() || fetchingInventory) {
    		Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 0.2f);
    		return;
    	}
    	
    	//Build a list of skus owned and which need lookup
    	ArrayList<String> docSkuList = new ArrayList<String>();
    	ArrayList<String> subSkuList = new ArrayList<String>();


    	if (subscriptionMode()) {
            if (!inventory.hasSku(skuPrefix)) {
                subSkuList.add(skuPrefix);
            }
		} else {
            for(Object d:DocumentManager.sharedManager().documents()) {
                String sku = ((Document)d).uuid();
                if (sku!=null && sku.startsWith(skuPrefix) && !inventory.hasSku(sku)) {
                    docSkuList.add(sku);
                }
            }
		}

    	//power down if queries are not needed.
    	if (inventory.mSkuLookups.size() > 0 && subSkuList.size() == 0 && docSkuList.size() == 0) return;

    	//Prevent further queries until this one resolves.
    	fetchingInventory = true;
        if (inventory.mSkuLookups.size() == 0) mHelper.logDebug("Fetching inventory for purchases");
        if (subSkuList.size() > 0) mHelper.logDebug(String.format("Fetching inventory for subscription: %s", subSkuList.get(0)));
        if (docSkuList.size() > 0) mHelper.logDebug(String.format("Fetching inventory for %d item%s", docSkuList.size(), docSkuList.size() == 1 ? ": " + docSkuList.get(0) : "s"));

		try {
			// The first argument asks for owned purchases only while nothing has been looked up
			// yet.
			mHelper.queryInventoryAsync(inventory.mSkuLookups.size() == 0, docSkuList, subSkuList, new IabHelper.QueryInventoryFinishedListener() {
				
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					// A zero request code with an inventory counts as success. The new items are
					// merged and the looked-up skus recorded, so later calls skip them.
					if (result.getRequestCode() == 0 && inv != null) {
						inventory.addInventory(inv);			
						inventory.addLookups(docSkuList);
                        inventory.addLookups(subSkuList);
						NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(Authorisation.ChangeType.restore, null, inv));
					}
					else {
						//retry request after 30 seconds on error.
						Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "fetchInventory", null, 30.0);
					}
					
					// Cleared on both outcomes, so the scheduled retry or a later notification can
					// fetch again.
					fetchingInventory = false;
				}
			});
		} catch (IllegalStateException ex) {
			// If the helper throws IllegalStateException, the fetch is retried after one second.
			Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 1.0);
		}
    }
    
    
    /**
     * Ready means setup has finished and no other asynchronous helper operation is marked in
     * progress.
     */
    boolean isHelperReady() {
    	return mHelper.mSetupDone && !mHelper.mAsyncInProgress;
    }
    
    /**
     * Runs on app termination: fails every queued request, then disposes of the shared helper.
     */
    void disconnectFromGooglePlay() {
    	cleanUpAuthReferences();
    	if (mHelper != null) mHelper.dispose();
    }
    
 
    /**
     * The helper is created once and shared. A live service connection means nothing more is
     * needed. Otherwise all queued requests are failed and the progress flags reset before setup
     * starts again. Setup success marks the store available and fetches the inventory; failure
     * marks it unavailable.
     */
    void connectToGooglePlay() {
        if (mHelper == null) {
	        // Create the helper, passing it our context and the public key to verify signatures with
	        mHelper = new IabHelper(Application.context(), base64EncodedPublicKey);
	        mHelper.showLogs = testMode;
        }

        if (mHelper.mServiceConn != null) {
        	return;
        }
        
        cleanUpAuthReferences();
        
	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    if (!mHelper.mSetupDone ) mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        @Override
	        public void onIabSetupFinished(IabResult result) {
	            if (!result.isSuccess()) {
	                mHelper.logError("Failed to setup in-app billing: " + result);
                    storeIsAvailableFlag = false;
	                return;
	            }
	            storeIsAvailableFlag = true;
	            fetchInventory();
	        }
	    });
    }
    
    
	/**
	 * Drops every in-progress payload and answers each queued pair with AuthError(-1). Since pos
	 * stays 0, index 1 is always the current pair's handler, and exceptions thrown by a handler
	 * are ignored. The helper flags are then reset, so isHelperReady is false until setup
	 * completes again.
	 */
	void cleanUpAuthReferences() {
        developerPayloads.clear();

        int pos = 0;
        while (pos < pendingCredentialsRequests.size()) {
            String pid = (String)pendingCredentialsRequests.get(pos);
            try {
                AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(1);
                handler.run(pid, null, null, null, new AuthError(-1));
            } catch (Exception e) {}
            pendingCredentialsRequests.remove(pos);
            pendingCredentialsRequests.remove(pos);
        }

	    processingRequests = false;
        mHelper.mAsyncInProgress = false;
        mHelper.mPurchaseListener = null;
        mHelper.mSetupDone = false;
	}
	
    
	public Boolean storeIsAvailable() {
		return storeIsAvailableFlag;
	}
	
	
    /**
     * Product ids are compared lowercased throughout; null passes through unchanged.
     */
    String consistentProductId(String productId) {
    	return productId == null ? null : productId.toLowerCase();
    }
    
    
	/**
	 * Payload of KGAuthChangeNotification: provider is always "Google Play" and type is the change
	 * type, while identifier and extra appear only when non-null.
	 */
	static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, String sku, Object extra) {
		Dictionary dict = new Dictionary();
		dict.setObject("Google Play", "provider");
		if (sku != null) dict.setObject(sku, "identifier");
		dict.setObject(changeType, "type");
		if (extra != null) dict.setObject(extra, "extra");
		return dict;
	}
	
	
	/**
	 * Test mode turns on logs for helpers created afterwards and enables deleteTestPurchase.
	 */
	public static void setTestMode(boolean mode) {
		testMode = mode;
		if (testMode) Helper.Log("Google Play IAP: TEST MODE IS ENABLED - DO NOT SUBMIT THIS APP TO THE STORE");
	}
	
	
	/**
	 * Consumes an owned test purchase so it can be bought again, and erases it from the local
	 * inventory. Does nothing outside test mode or when the sku is not owned, and retries after
	 * 0.5 s on IllegalStateException.
	 */
	void deleteTestPurchase(final String sku) {
		if (!testMode) return;
		//TEST ONLY!
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "deleteTestPurchase", sku);
		try {
			Purchase purchase = inventory.getPurchase(sku);
			if (purchase != null) {
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						inventory.erasePurchase(sku);
						mHelper.logDebug("Reset " + purchase.getSku());
						new AlertView("TEST BEHAVIOUR", sku + " has been removed from purchases, but you need to stop your app and clear all data to see this change.", null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), null).show();
					}
				});
			}
		} catch (IllegalStateException ex) {
			Dispatch.performSelectorAfterDelay(this, "deleteTestPurchase", sku, 0.5);
		} catch (Exception exc) {
			mHelper.logDebug(exc.getMessage());
		}
	}
	
	
	/**
	 * False here. The subscription subclass returns true, which switches purchases to the subs
	 * type, routes lookups through the root sku and skips the OPDS refetch observer.
	 */
	boolean subscriptionMode() {
		return false;
	}
	

}
