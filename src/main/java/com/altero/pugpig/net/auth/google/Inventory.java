package com.altero.pugpig.net.auth.google;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store told us: the purchases owned and the details (price) of each SKU, plus the list
 * of SKUs already looked up.
 */
public class Inventory {
	ArrayList<String> mSkuLookups = new ArrayList<String>();
	Map<String, JSONObject> mSkuMap = new HashMap<String, JSONObject>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		// Keyed by SKU, so a second purchase of the same SKU replaces the first.
		mPurchaseMap.put(p.getSku(), p);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addSkuDetails(JSONObject details) {
		// Keyed by productId; details arriving again for a SKU replace the earlier ones.
		mSkuMap.put(details.optString("productId"), details);
	}

	/** The localised price string, or null when the SKU's details are not known. */
	public String getPrice(String sku) {
		JSONObject d = mSkuMap.get(sku);
		return d == null ? null : d.optString("price");
	}

	/** The price as a number (the store gives it in millionths), 0 when not known. */
	public double getPriceValue(String sku) {
		JSONObject d = mSkuMap.get(sku);
		// The store gives millionths: 1990000 becomes 1.99. A missing field also reads as 0.
		return d == null ? 0 : d.optLong("price_amount_micros") / 1000000.0;
	}

	/** The ISO 4217 currency code, or null. */
	public String getPriceCurrency(String sku) {
		JSONObject d = mSkuMap.get(sku);
		return d == null ? null : d.optString("price_currency_code");
	}

	/** Whether the SKU has been looked up or its details are known. */
	public boolean hasSku(String sku) {
		// True for a SKU that was looked up even when the store returned no details, so getPrice
		// may still be null.
		return mSkuLookups.contains(sku) || mSkuMap.containsKey(sku);
	}

	public void addInventory(Inventory other) {
		// On a shared key the other inventory's entry wins. Its lookups are not merged.
		mSkuMap.putAll(other.mSkuMap);
		mPurchaseMap.putAll(other.mPurchaseMap);
	}

	public void addLookups(List<String> skus) {
		for (String sku : skus) {
			if (!mSkuLookups.contains(sku)) mSkuLookups.add(sku);
		}
	}
}
