/*
 * Holds one purchase as the store reported it; the constructor parses the purchase JSON to read
 * the SKU and purchase token, and keeps the raw JSON and signature as given.
 */
package com.altero.pugpig.net.auth.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its signed JSON data and the signature.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	/**
	 * Through optString, a missing productId or purchaseToken becomes an empty string; only JSON
	 * that fails to parse throws.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
