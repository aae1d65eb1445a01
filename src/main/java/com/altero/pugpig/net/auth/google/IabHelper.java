/*
 * Wraps the Play billing service in a setup-then-operate sequence: startSetup binds and keeps the
 * service in mService, which the purchase, query and consume calls then use directly. A purchase
 * is split in two calls: launchPurchaseFlow stores the request code, listener and item type, and
 * handleActivityResult reads them back when the purchase screen returns, so the async flag raised
 * by the first stays raised until the second. Inventory queries and consumption run on a new
 * thread and lower the flag only in the runnable posted to the main looper. Every outcome, whether
 * sent by the store or made here, reaches the caller as an IabResult, and purchases are reported
 * only after verifyPurchase accepts their signature.
 */
package com.altero.pugpig.net.auth.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.altero.pugpig.app.ViewController;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to Google Play In-app Billing v3: binds to the Play Store's billing service,
 * queries what is owned and what it costs, runs the purchase flow through the view controller's
 * launchIntent and checks each purchase's signature with the app's public key. One operation at a
 * time: starting another while one is in progress throws IllegalStateException. Listeners are
 * called on the main thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	// The helper's own response codes; the store's (0 ok, 1 user cancelled, 3 billing
	// unavailable, 4 item unavailable, 7 already owned, ...) pass through unchanged.
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Gates only logDebug; logError always writes to the log.
	 */
	boolean showLogs = false;
	boolean mSetupDone = false;
	/**
	 * Together with mAsyncOperation this is the guard that flagStartAsync checks; the operation
	 * name only appears in its exception message.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;

	// The purchase in flight
	int mRequestCode;
	/**
	 * handleActivityResult builds the Purchase with this type, since the result intent does not
	 * carry it.
	 */
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context, not ctx itself, is what bindService and unbindService later
		// use.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds to the billing service; the listener hears whether billing v3 is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Code 3 (billing unavailable) is the answer when asInterface yields no service.
				int response = 3;
				try {
					if (mService != null) response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// mSetupDone turns true only for 0, but the listener hears every outcome,
				// including -1001 after a RemoteException.
				if (response == 0) mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(0, response, response == 0 ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, onServiceConnected never runs, so the listener is told
		// here instead.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(0, 3, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		mSetupDone = false;
		// Unbinds only once a connection was made; clearing the listener means a later
		// handleActivityResult with a matching code calls nobody and just returns true.
		if (mServiceConn != null && mService != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for a buy intent and launches it through vc; the result comes back through
	 * handler, which must pass it to handleActivityResult.
	 */
	public void launchPurchaseFlow(ViewController vc, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData, ViewController.IntentCompletionHandler handler) {
		// Throws before any store call when another operation is still running.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = responseCode(buyIntentBundle.get("RESPONSE_CODE"));
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				// On a successful launch the method returns with the flag still raised and the
				// listener stored; handleActivityResult lowers and clears them.
				if (vc.launchIntent(pendingIntent.getIntentSender(), handler)) return;
				// The launch failed, so the stored listener is dropped and called directly below
				// instead.
				mPurchaseListener = null;
				failure = new IabResult(requestCode, IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			}
			else failure = new IabResult(requestCode, response, "Unable to buy item");
		} catch (RemoteException e) {
			failure = new IabResult(requestCode, IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Every failure path lowers the flag before calling the listener, so the listener may
		// start another operation at once.
		logError(failure.getMessage());
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the result of the purchase screen. Returns false when requestCode is not that of the
	 * purchase in flight.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With another request code, neither the flag nor the listener is touched, so the purchase
		// in flight stays pending.
		if (requestCode != mRequestCode) return false;
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The listener is taken and nulled first, so a second delivery of the same result finds
		// none; the flag is still lowered.
		if (listener == null) return true;

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(requestCode, IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		}
		else {
			int responseCode = responseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Only RESULT_OK with store code 0 counts as a purchase; RESULT_OK with, say, code 7
			// passes 7 through below.
			if (resultCode == Activity.RESULT_OK && responseCode == 0) {
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
					if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
						result = new IabResult(requestCode, 0, "Success");
					}
					else {
						result = new IabResult(requestCode, IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
						// A purchase whose signature fails is never handed to the listener.
						purchase = null;
					}
				} catch (JSONException | NullPointerException e) {
					// verifyPurchase catches its own exceptions, so these come from building the
					// Purchase or reading its SKU.
					result = new IabResult(requestCode, IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
			else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(requestCode, responseCode, "Problem purchasing item.");
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancel from the screen maps to the helper's -1005, not the store's 1.
				result = new IabResult(requestCode, IABHELPER_USER_CANCELLED, "User canceled.");
			}
			else {
				result = new IabResult(requestCode, IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		if (result.isFailure()) logError(result.getMessage());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Asks the store in the background for the details of the given SKUs and, on the first fetch,
	 * for everything owned.
	 */
	public void queryInventoryAsync(final boolean firstFetch, final List<String> itemSkus, final List<String> subsSkus,
			final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				int response = 0;
				try {
					// Each step runs only while the previous ones answered 0; owned items are
					// asked for only on the first fetch, in-app before subscriptions.
					if (firstFetch) response = queryPurchases(inv, "inapp");
					if (firstFetch && response == 0) response = queryPurchases(inv, "subs");
					if (response == 0) response = querySkuDetails(inv, "inapp", itemSkus);
					if (response == 0) response = querySkuDetails(inv, "subs", subsSkus);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(0, response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
				// A failure discards whatever was already added: the listener gets a null
				// inventory.
				final Inventory answer = response == 0 ? inv : null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// The flag is lowered on the main thread, just before the listener runs.
						flagEndAsync();
						if (result.isFailure()) logError(result.getMessage());
						listener.onQueryInventoryFinished(result, answer);
					}
				});
			}
		}, "IabHelper").start();
	}

	/** Consumes (gives back to the store) an owned in-app purchase, in the background. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The store's code is reported as is; 0 means consumed.
				final IabResult result = new IabResult(0, response, response == 0 ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper").start();
	}

	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		// Pages through owned items: each answer may carry a continuation token, and the loop ends
		// when it is null or empty.
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = responseCode(ownedItems.get("RESPONSE_CODE"));
			if (response != 0) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				// One bad signature ends the whole query with -1003, even after earlier pages were
				// fine.
				if (!verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) return IABHELPER_VERIFICATION_FAILED;
				inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return 0;
	}

	int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
		// Null or empty SKUs skip the store call and count as success, so an app with no
		// subscription SKUs never asks for subscription details.
		if (skus == null || skus.isEmpty()) return 0;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		int response = responseCode(skuDetails.get("RESPONSE_CODE"));
		if (response != 0) return response;
		for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new JSONObject(details));
		}
		return 0;
	}

	/** Whether signature is data's SHA1withRSA signature by the key (base64 X.509). */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			// The key is the base64 X.509 form of an RSA public key; a malformed key throws and
			// falls to the catch below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/** A missing code means OK; the store may send it as an int or a long. */
	static int responseCode(Object o) {
		if (o == null) return 0;
		// Reading through Number accepts both an Integer and a Long; for example Long 7 gives 7.
		return (int) ((Number) o).longValue();
	}

	void flagStartAsync(String operation) {
		// Nothing here waits or queues: a second operation fails at once while mAsyncInProgress is
		// true.
		if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
				+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	void logDebug(String msg) {
		if (showLogs) Log.d(TAG, msg);
	}

	void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}
}
