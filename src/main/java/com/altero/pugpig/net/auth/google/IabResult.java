package com.altero.pugpig.net.auth.google;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success, the
 * helper's own codes are below -1000) and a message. For a purchase it also carries the request
 * code given to IabHelper.launchPurchaseFlow; queries and setup carry 0.
 */
public class IabResult {
	int mRequestCode;
	int mResponse;
	String mMessage;

	public IabResult(int requestCode, int response, String message) {
		mRequestCode = requestCode;
		mResponse = response;
		// The code is appended to the message, so getMessage() and toString() already show it:
		// "Timed out" with 6 becomes "Timed out (response: 6)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getRequestCode() { return mRequestCode; }
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	/**
	 * Only 0 succeeds; every other code, the helper's negative ones too, is a failure.
	 */
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
