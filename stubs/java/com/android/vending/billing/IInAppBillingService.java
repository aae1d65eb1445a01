package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the interface that the Android build generates from Google Play's
 * IInAppBillingService.aidl (In-app Billing v3); this Maven build has no AIDL compiler. Only the
 * calls IabHelper makes. The Play Store's service behind it is stood in for by
 * store.GooglePlayBilling.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle: "ITEM_ID_LIST"; answer: "RESPONSE_CODE", "DETAILS_LIST" (JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Answer: "RESPONSE_CODE", "BUY_INTENT" (a PendingIntent for the store's purchase screen). */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** Answer: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST". */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** The local binder side, as the generated Stub. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder from another process gives null in this stub, whereas the generated Stub
            // wraps such a binder in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
