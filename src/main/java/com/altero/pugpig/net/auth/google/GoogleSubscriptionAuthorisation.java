/*
 * Treats Google Play billing as a single subscription: owning the root sku skuPrefix unlocks every
 * product, because subscriptionMode returns true and the base class then looks up, buys and
 * validates that sku. Content requests are refused with AuthError(-4) while not subscribed, and
 * subscribe starts the base purchase flow.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

public class GoogleSubscriptionAuthorisation extends GoogleAuthorisation {
	
	GoogleSubscriptionAuthorisation() {}
	
	
	public GoogleSubscriptionAuthorisation(String googleAuthBaseUrl, String baseSku) {
    	super(googleAuthBaseUrl, baseSku);
    }

	
	@Override
	public boolean hasPurchasedProductIdentifier(@SuppressWarnings("unused") String productID) {
        return isSubscribed();
	}

	
	@Override
	public void requestCredentialsForProductIdentifier(String identifier, final AuthCompletionHandler receiver) {
        String consistentProductId = consistentProductId(identifier);
        // Unlike the base class, no prefix check or purchase is attempted; only an existing
        // subscription is queued for server validation.
        if (!isSubscribed()) {
            receiver.run(consistentProductId, null, null, null, new AuthError(-4));
            return;
        }
        pendingCredentialsRequests.add(consistentProductId);
        pendingCredentialsRequests.add(receiver);		
		if (!processingRequests) processPendingCredentialRequests();
	}
	
	
	public void subscribe() {
		// The base request launches the purchase flow for the root sku, and its handler shows any
		// error and posts a change notification.
		super.requestCredentialsForProductIdentifier(skuPrefix,  new AuthCompletionHandler() {
			@Override
			public void run(@SuppressWarnings("unused") String identifier,
							@SuppressWarnings("unused") String userid,
							@SuppressWarnings("unused") String password,
							@SuppressWarnings("unused") Dictionary headers, AuthError error) {
				if (error!=null) AuthHelper.displayAuthError(error);
				NotificationCenter.postNotification("KGAuthChangeNotification", GoogleSubscriptionAuthorisation.this);		
			}
		});
	}
	
	
	public boolean isSubscribed() {
		return super.hasPurchasedProductIdentifier(skuPrefix);
	}
	
	public String price() {
		return super.price(skuPrefix);
	}
	
	@Override
	boolean subscriptionMode() {
		return true;
	}
	
}
